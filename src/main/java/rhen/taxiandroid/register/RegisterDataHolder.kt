package rhen.taxiandroid.register

import rhen.taxiandroid.register.result.RegisterData
import rhen.taxiandroid.register.result.RegisterError
import rhen.taxiandroid.register.result.RegisterInterfaceDescription

/** The registration in progress, shared by frmRegisterInfo and every step of frmRegister. */
object RegisterDataHolder {
    var registerData = RegisterData()
    var errors: List<RegisterError> = emptyList()
    lateinit var registerInterfaceDescription: RegisterInterfaceDescription
}
