package rhen.taxiandroid.register.spec

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import com.fasterxml.jackson.annotation.JsonSubTypes
import com.fasterxml.jackson.annotation.JsonTypeInfo

/**
 * One element of a registration screen as the registration server describes it; "type" names the
 * class. Labels carry no data, so their id may stay empty.
 */
@JsonTypeInfo(use = JsonTypeInfo.Id.NAME, property = "type")
@JsonSubTypes(
    JsonSubTypes.Type(Label::class), JsonSubTypes.Type(LabelHtml::class), JsonSubTypes.Type(Input::class),
    JsonSubTypes.Type(InputEmail::class), JsonSubTypes.Type(InputNumber::class), JsonSubTypes.Type(InputPhoneNumber::class),
    JsonSubTypes.Type(InputVehicleNum::class), JsonSubTypes.Type(InputVehicleVin::class), JsonSubTypes.Type(InputPassport::class),
    JsonSubTypes.Type(Select::class), JsonSubTypes.Type(LoadImage::class), JsonSubTypes.Type(Check::class),
    JsonSubTypes.Type(CheckAgree::class)
)
@JsonIgnoreProperties(ignoreUnknown = true)
sealed class ViewSpec {
    abstract val id: String
}

data class Label(override val id: String = "", val text: String, val bold: Boolean = false,
                 val textColor: String = "#000000", val textSize: Float = 14f) : ViewSpec()

data class LabelHtml(override val id: String = "", val text: String) : ViewSpec()

data class Input(override val id: String, val name: String, val hint: String? = null, val required: Boolean = false) : ViewSpec()

data class InputEmail(override val id: String, val required: Boolean = false) : ViewSpec() {
    fun valid(text: String) = EMAIL.matches(text)
}

data class InputNumber(override val id: String, val name: String, val hint: String? = null, val scale: Int = 0,
                       val required: Boolean = false) : ViewSpec()

/** The field puts the dashes in: 999-999-9999. */
data class InputPhoneNumber(override val id: String, val required: Boolean = false) : ViewSpec() {
    fun valid(text: String) = PHONE.matches(text)
}

/** A Russian plate, upper case, in Cyrillic or the Latin letters of the same look: А123ВС77. */
data class InputVehicleNum(override val id: String, val required: Boolean = false) : ViewSpec() {
    fun valid(text: String) = PLATE.matches(text)
}

/** 17 characters, no I, O or Q. */
data class InputVehicleVin(override val id: String, val required: Boolean = false) : ViewSpec() {
    fun valid(text: String) = VIN.matches(text)
}

/** Series of 4 digits, number of 6. */
data class InputPassport(override val id: String, val required: Boolean = false) : ViewSpec() {
    fun validSeries(text: String) = SERIES.matches(text)
    fun validNumber(text: String) = NUMBER.matches(text)
}

data class SelectValue(val id: String, val value: String)

data class Select(override val id: String, val name: String, val hint: String? = null,
                  val listValue: List<SelectValue> = emptyList()) : ViewSpec()

/** url: a sample photo shown beside the field, may be empty. */
data class LoadImage(override val id: String, val head: String, val url: String? = null, val required: Boolean = false) : ViewSpec()

data class Check(override val id: String, val text: String) : ViewSpec()

data class CheckAgree(override val id: String, val text: String) : ViewSpec()

private val EMAIL = Regex("[A-Za-z0-9._%+-]+@[A-Za-z0-9.-]+\\.[A-Za-z]{2,}")
private val PHONE = Regex("\\d{3}-\\d{3}-\\d{4}")
private val PLATE = Regex("[АВЕКМНОРСТУХABEKMHOPCTYX]\\d{3}[АВЕКМНОРСТУХABEKMHOPCTYX]{2}\\d{2,3}")
private val VIN = Regex("[A-HJ-NPR-Z0-9]{17}")
private val SERIES = Regex("\\d{4}")
private val NUMBER = Regex("\\d{6}")
