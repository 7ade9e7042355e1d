/*
 * Vehicle number input form element. validationMessage trims and uppercases the entry and then
 * checks presence when required and format through InputVehicleNum.valid. getData returns the
 * uppercased text under the spec's id.
 */
package app.register.field

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.EditText
import android.widget.LinearLayout
import rhen.taxiandroid.ngui.databinding.VehicleNumBinding
import rhen.taxiandroid.register.result.ElementData
import rhen.taxiandroid.register.spec.InputVehicleNum

/**
 * VehicleNum forms view.
 */
class VehicleNumField
constructor(
        context: Context, val descrView: InputVehicleNum, attrs: AttributeSet? = null)
    : LinearLayout(context, attrs), FormElement {

    private val binding: VehicleNumBinding = VehicleNumBinding.inflate(LayoutInflater.from(context), this, true)

    /**
     * Checks the entered vehicle number: it must be present when required
     * and valid as specified in InputVehicleNum.
     * On failure sets the label in red and adds an error message.
     *
     * @return errMessage.
     */
    override fun validationMessage(): String {
        val errMessage = StringBuilder()
        // The value is trimmed and uppercased before checking, so lowercase input or stray spaces
        // do not fail the format check.
        var inputStr = binding.edAutoNum.text.toString().trim().uppercase()
        // Drops the last character of the label text, so a label such as "Plate:" yields "Plate"
        // for use in messages.
        var descrLabel = binding.label.text.subSequence(0, binding.label.text.length - 1).toString()
        // Required and empty reports the field as missing. Non-empty input is checked by the
        // spec's format rule whether or not the field is required. Empty and optional input yields
        // "".
        if (descrView.required && inputStr == "") {
            errMessage.append("$descrLabel, ")
            binding.label.setTextColor(Color.RED)
        } else if (inputStr != "") {
            if (!descrView.valid(inputStr)) {
                binding.label.setTextColor(Color.RED)
                errMessage.append("$descrLabel введен некорректно, ")
            }
        }
        return errMessage.toString()
    }

    override fun resetErrorState() {
        binding.label.setTextColor(Color.BLACK)
    }

    override fun getData(): ElementData {
        // This value is uppercased but not trimmed, unlike the value that validationMessage
        // checks.
        return ElementData(descrView.id, binding.edAutoNum.text.toString().uppercase())

    }

    val edAutoNum: EditText
        get() = binding.edAutoNum

    fun setData(obj: ElementData) {
        // Null or non-text data becomes an empty string, so the field is cleared.
        val inputText = obj.data as? CharSequence ?: ""
        binding.edAutoNum.setText(inputText)
    }

    fun setRemark(remark: String) {
        binding.remark.text = remark
        binding.remark.visibility = View.VISIBLE
    }
}
