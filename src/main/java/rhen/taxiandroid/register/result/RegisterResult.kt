package rhen.taxiandroid.register.result

import com.fasterxml.jackson.annotation.JsonIgnoreProperties
import java.util.Date
import java.util.UUID
import rhen.taxiandroid.register.spec.ViewSpec

/** What the driver entered, one element per field id; requestId names the request to the server. */
data class RegisterData(val requestId: String = UUID.randomUUID().toString(),
                        val elements: MutableList<ElementData> = mutableListOf())

/** data: String, Boolean or null, as the field gives it. */
data class ElementData(val id: String, var data: Any?)

data class RegisterError(val id: String, val msg: String)

/** code: 1 under review (for senddata: accepted), 2 partly rejected, 3 registered, 4 rejected. */
@JsonIgnoreProperties(ignoreUnknown = true)
data class RegisterStatus(val code: Int = 0, val errors: List<RegisterError> = emptyList(), val date: Date = Date())

data class PasportData(val series: Int, val number: Int)

data class Screen(val views: List<ViewSpec> = emptyList())

@JsonIgnoreProperties(ignoreUnknown = true)
data class RegisterInterfaceDescription(val screens: List<Screen> = emptyList()) {
    /** The ids of the saved elements this description no longer has; empty when the data fits. */
    fun checkValid(data: RegisterData): List<String> {
        val ids = screens.flatMap { s -> s.views.map { it.id } }
        return data.elements.map { it.id }.filter { it !in ids }
    }
}
