/*
 * Shows a list of addresses passed in by the starting intent and hands the chosen one to
 * NavAppAdapter.chooseAndNavigate, which also closes this screen. AddressAdapter calls back
 * through onAddressChosen, which may show a warning toast before delegating to selectAddress. The
 * clear button sends an empty name with zero coordinates through the same call.
 */
package rhen.taxiandroid.ngui

import android.os.Bundle
import android.view.View
import android.widget.Toast
import app.core.Base64Coder
import rhen.taxiandroid.ngui.databinding.ChooseAddressBinding
import rhen.taxiandroid.protocol.AddressRecord

class frmChooseAddress : BaseActivity<ChooseAddressBinding>(ChooseAddressBinding::inflate), AddressAdapter.AddressChooser {
    companion object

    private lateinit var appListAdapter: NavAppAdapter
    /**
     * Starts empty, so the empty-list view shows when the intent carries no extras.
     */
    private var addresses: List<AddressRecord> = ArrayList()

    private fun selectAddress(item: AddressRecord) {
        // Passes force = true, while the clear button passes false for its empty address.
        NavAppAdapter.chooseAndNavigate(
            this,
            appListAdapter,
            session.prefs,
            item.name,
            item.latitude,
            item.longitude,
            finish = true,
            force = true
        )
    }


    private fun onClearAddressClick(v: View) { //очистить адрес
        NavAppAdapter.chooseAndNavigate(this, appListAdapter, session.prefs, "", 0.0, 0.0, finish = true, force = false)
    }

    private fun onCloseClick(v: View) {
        finish()
    }

    override fun onAddressChosen(item: AddressRecord) {
        // Coordinates of exactly 0.0, 0.0 count as unknown; the warning is shown but the address
        // is still passed on. The accuracy warning is reached only when the coordinates are not
        // both zero.
        if (item.longitude == 0.0 && item.latitude == 0.0)
        {
            val text = "Внимание! Координаты адреса неизвестны";
            val duration = Toast.LENGTH_LONG;
            val toast = Toast.makeText(this, text, duration);
            toast.show();
        }
        else
        if (item.accuracy > 0)
        {
            val text = "Внимание! Указанный адрес содержит не точные координаты";
            val duration = Toast.LENGTH_LONG;
            val toast = Toast.makeText(this, text, duration);
            toast.show();
        }

        selectAddress(item)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        intent.extras?.let {
            // Whenever extras exist, "adrlist" is read with !!, so a missing key throws here.
            addresses = AddressRecord.parseFromStr(it.getString("adrlist")!!, Base64Coder.instance)
        }
        appListAdapter = NavAppAdapter.create(this, session)

        if(addresses.size == 0) {
            binding.emptyListView.visibility = View.VISIBLE
        } else{
            binding.emptyListView.visibility = View.GONE
            binding.addressList.adapter = AddressAdapter.create(this, addresses, session, this)
        }
        binding.btnClearAddress.setOnClickListener { onClearAddressClick(it) }
        binding.btnClose.setOnClickListener { onCloseClick(it) }


    }


}
