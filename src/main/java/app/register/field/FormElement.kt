/*
 * Common contract for form views: data, validation message, error-state reset.
 */
package app.register.field

import rhen.taxiandroid.register.result.ElementData

interface FormElement : DpConverter {
    fun getData() : ElementData
    fun validationMessage(): String
    fun resetErrorState()
}
