/*
 * Opens frmTemp with FLAG_ACTIVITY_CLEAR_TOP and closes itself at once, passing no extras. frmTemp
 * then routes using the session's pending state.
 */
package rhen.taxiandroid.ngui

import android.content.Intent
import android.os.Bundle

import logging.LoggerFactory

import rhen.taxiandroid.ngui.databinding.FrmtomainformBinding

class frmToMainForm: BaseActivity<FrmtomainformBinding>(FrmtomainformBinding::inflate) {

    private val logger = LoggerFactory.getLogger(frmToMainForm::class.java)

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        logger.info("onCreate")
        val a = Intent(this, frmTemp::class.java).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
        startActivity(a)
        finish()
    }
}
