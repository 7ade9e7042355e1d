/*
 * Wraps an email text field whose validation is driven by the InputEmail spec's required flag and
 * valid check. validationMessage trims the entered text, then paints the label red and returns a
 * message if required text is blank or non-blank text fails valid. resetErrorState restores the
 * black label. getData returns the field text and setData writes it back.
 */
package app.register.field

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import rhen.taxiandroid.ngui.databinding.EmailLayoutBinding
import rhen.taxiandroid.register.result.ElementData
import rhen.taxiandroid.register.spec.InputEmail

@SuppressLint("ViewConstructor")
class EmailInputView(context: Context, val descrView: InputEmail, attrs: AttributeSet? = null)
    : LinearLayout(context, attrs), FormElement {
    private val binding = EmailLayoutBinding.inflate(LayoutInflater.from(context), this, true)

    /**
     * Gives direct access to the inner email field.
     */
    val edEmail: EditText
        get() {
            return binding.edEmail
        }

    override fun validationMessage(): String {
        val message = StringBuilder()
        val text = binding.edEmail.text.toString().trim()

        // Whitespace-only input counts as empty, so an optional field holding only spaces passes
        // without calling valid.
        if(descrView.required && text == ""){
            message.append("Email, ")
            binding.tvLabel.setTextColor(Color.RED)
        }
        else if(text != "") {
            if(!descrView.valid(text)){
                binding.tvLabel.setTextColor(Color.RED)
                message.append("Email введен некорректно, ")
            }
        }
        return message.toString()
    }

    override fun resetErrorState() {
        binding.tvLabel.setTextColor(Color.BLACK)
    }

    override fun getData(): ElementData {
        // The text is not trimmed here, so surrounding spaces that validation ignored are kept in
        // the data.
        return ElementData(descrView.id, binding.edEmail.text.toString())
    }

    fun setData(obj: ElementData){
        // Null or non-text data clears the field.
        binding.edEmail.setText((obj.data as? CharSequence) ?: "")
    }

    fun setRemark(remark:String){
        binding.tvRemark.text = remark
        binding.tvRemark.visibility = View.VISIBLE
    }

}
