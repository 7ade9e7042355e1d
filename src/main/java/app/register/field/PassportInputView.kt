/*
 * Collects a passport series and number in two fields of one element, each validated separately
 * against the InputPassport spec. A missing required part paints the shared label red, while a
 * malformed part paints its own field red. Each problem adds its own message, so one call can
 * return several. getData packs both parts as integers into PasportData and serializes it to a
 * JSON string with Jackson, and setData parses that string back.
 */
package app.register.field

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.LayoutInflater
import android.view.View
import android.widget.LinearLayout
import com.fasterxml.jackson.databind.ObjectMapper
import com.fasterxml.jackson.module.kotlin.registerKotlinModule
import rhen.taxiandroid.ngui.databinding.PassportLayoutBinding
import rhen.taxiandroid.register.result.ElementData
import rhen.taxiandroid.register.result.PasportData
import rhen.taxiandroid.register.spec.InputPassport

@SuppressLint("ViewConstructor")
class PassportInputView(context: Context, val descrView: InputPassport, attrs: AttributeSet? = null)
    : LinearLayout(context, attrs), FormElement {
    private val binding = PassportLayoutBinding.inflate(LayoutInflater.from(context), this, true)

    override fun validationMessage(): String {
        val message = StringBuilder()
        var text = binding.edSeries.text.toString().trim()

        if(descrView.required && text == ""){
            message.append("Серию паспорта, ")
            binding.tvLabel.setTextColor(Color.RED)
        }
        else if(text != "") {
            if(!descrView.validSeries(text)){
                binding.edSeries.setTextColor(Color.RED)
                message.append("Серия паспорта введена некорректно, ")
            }
        }

        // The number is checked even when the series already failed, so messages for both parts
        // accumulate in one string.
        text = binding.edNumber.text.toString().trim()
        if(descrView.required && text == ""){
            message.append("Номер паспорта, ")
            binding.tvLabel.setTextColor(Color.RED)
        }
        else if(text != ""){
            if(!descrView.validNumber(text)){
                binding.edNumber.setTextColor(Color.RED)
                message.append("Номер паспорта введен некорректно, ")
            }
        }
        return message.toString()
    }

    override fun resetErrorState() {
        binding.edSeries.setTextColor(Color.BLACK)
        binding.edNumber.setTextColor(Color.BLACK)
        binding.tvLabel.setTextColor(Color.BLACK)
    }

    override fun getData(): ElementData {
        // toInt throws on empty or non-digit text, or on values beyond the Int range, and then the
        // data becomes an empty string instead of partial JSON.
        return try {
            // Converting to Int drops leading zeros, so a series typed as "0012" is stored as 12
            // and restored by setData as "12".
            val data = PasportData(binding.edSeries.text.toString().toInt(), binding.edNumber.text.toString().toInt())
            val mapper = ObjectMapper().registerKotlinModule()
            ElementData(descrView.id, mapper.writeValueAsString(data))
        }catch (e: Exception){
            ElementData(descrView.id, "")
        }
    }

    fun setData(obj: ElementData){
        try{
            val mapper = ObjectMapper().registerKotlinModule()
            // Any failure, such as data that isn't a String or JSON that doesn't match
            // PasportData, leaves both fields as they were.
            val passport = mapper.readValue(obj.data as String, PasportData::class.java)
            binding.edSeries.setText(passport.series.toString())
            binding.edNumber.setText(passport.number.toString())
        }catch (e: Exception){ }
    }

    fun setRemark(remark:String){
        binding.tvRemark.text = remark
        binding.tvRemark.visibility = View.VISIBLE
    }

}
