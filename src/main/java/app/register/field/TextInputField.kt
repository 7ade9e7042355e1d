/*
 * Single-line text input form element. It shows the spec's name as a label with a colon and the
 * spec's hint, validates presence when the spec requires it, and returns the raw entered text
 * under the spec's id.
 */
package app.register.field

import android.content.Context
import android.graphics.Color
import android.text.InputType
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import rhen.taxiandroid.ngui.databinding.TextInputLayoutBinding
import rhen.taxiandroid.register.result.ElementData
import rhen.taxiandroid.register.spec.Input

class TextInputField
constructor(
        context: Context, val descrView: Input, attrs: AttributeSet? = null)
    : LinearLayout(context, attrs), FormElement {

    private val binding: TextInputLayoutBinding

    init {
        binding = TextInputLayoutBinding.inflate(LayoutInflater.from(context), this, true)
        binding.label.text = "${descrView.name}:"
        binding.edInput.hint = descrView.hint
        binding.edInput.inputType = InputType.TYPE_CLASS_TEXT
    }

    override fun validationMessage(): String {
        val errMessage = StringBuilder()
        if (descrView.required) {
            // Input made only of whitespace counts as empty here, although getData returns the
            // text untrimmed.
            if (binding.edInput.text.toString().trim() == "") {
                // The message is the field name followed by ", " so the caller can join messages
                // from several fields. An empty result means the field is valid.
                errMessage.append("${descrView.name}, ")
                binding.label.setTextColor(Color.RED)
            }
        }
        return errMessage.toString()
    }

    override fun resetErrorState() {
        binding.label.setTextColor(Color.BLACK)
    }

    override fun getData(): ElementData {
        return ElementData(descrView.id, binding.edInput.text.toString())
    }

    fun getEdInput(): EditText = binding.edInput

    fun setData(obj: ElementData) {
        // Null or non-text data becomes an empty string, so the field is cleared instead of
        // failing.
        val inputText = obj.data as? CharSequence ?: ""
        binding.edInput.setText(inputText)
    }

    fun setRemark(remark: String) {
        binding.remark.text = remark
        binding.remark.visibility = View.VISIBLE
    }
}
