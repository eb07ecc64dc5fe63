/*
 * Shows the accounts fetched with the name and password passed in this fragment's arguments, and
 * lets the user add or delete them. onCreate reads the two arguments. onCreateView inflates the
 * binding, takes the hosting AccountActvity and calls initView, which loads the list, drops one
 * self-admin entry and wires the add button. Adding goes through loginDialog and deleting through
 * the adapter's per-row dialog. Both paths bump LkConfig.accountVersion, update DataCenter, notify
 * the device through DeviceControl and LkCommand, and then update the list. The adapter holds the
 * same list that initView checks against the 50-account limit.
 */
package com.valvano.matrix.fragment

import android.content.Context
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window
import android.view.WindowManager
import android.widget.EditText
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.valvano.imms.R
import com.valvano.imms.databinding.FragmentAccountBinding
import com.valvano.matrix.AccountActvity
import com.valvano.matrix.db.DataCenter
import com.valvano.matrix.ui.MessageDialog
import com.valvano.matrix.util.MultiviewLiveData
import com.valvano.video.LkConfig
import com.valvano.video.command.DeviceControl
import com.valvano.video.command.LkCommand
import com.valvano.video.model.Acount

/**
 * A simple [Fragment] subclass.
 * Use the [AccountFragment.newInstance] factory method to
 * create an instance of this fragment.
 */
class AccountFragment : Fragment() {
    /**
     * Bundle keys shared by newInstance, which writes the two strings, and onCreate, which reads
     * them back.
     */
    private val ARG_PARAM1 = "1"
    private val ARG_PARAM2 = "2"

    /**
     * Set only when arguments are present. initView and the add dialog read them with !!, so the
     * fragment must be created through newInstance.
     */
    private var name: String? = null
    private var pwd: String? = null
    private lateinit var binding:FragmentAccountBinding
    private var context : Context?= null
    lateinit var accountAdapter: AccountAdapter
    lateinit var irActivity: AccountActvity
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        arguments?.let {
            name = it.getString(ARG_PARAM1)
            pwd = it.getString(ARG_PARAM2)
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
       binding = FragmentAccountBinding.inflate(inflater)
        // The host must be an AccountActvity, otherwise this cast throws. Each row's device button
        // later calls allocateDevice on it.
        irActivity = activity as AccountActvity
        // Must run after the binding is inflated, because initView fills binding.recycler and
        // binding.add.
        initView()
        return binding.root
    }

    private fun loginDialog() {
        val contentView = View.inflate(requireContext(), R.layout.dialog_login, null)
        val nameInput = contentView.findViewById<EditText>(R.id.name)
        val pwdInput = contentView.findViewById<EditText>(R.id.pwd)
        val title = contentView.findViewById<TextView>(R.id.title)
        title.setText(requireContext().getString(R.string.AddAccount))
        val dialog = AlertDialog.Builder(requireContext()).setView(contentView).create()
        val confirm = contentView.findViewById<TextView>(R.id.confirm)
        confirm.setText(requireContext().getString(R.string.Add))
        confirm.setOnClickListener {
            // The name is trimmed, while the password is kept exactly as typed.
            val name = nameInput.getText().trim().toString()
            val pwd = pwdInput.getText().toString()
            // The counter is raised before the result is checked, so it also increases when
            // addAccount returns an error.
            LkConfig.accountVersion++
            val account = DataCenter().addAccount(
                name,
                pwd,
                this.name!!,
                this.pwd!!,
                requireContext()
            )
            // On error only a toast is shown: the dialog stays open and the list, the device and
            // the stored version are left untouched.
            if (account.error != null) {
                Toast.makeText(requireContext(), account.error, Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            // This appends to the same list initView checks, so new accounts count toward the 50
            // limit.
            accountAdapter.data.add(account)

            DeviceControl.get()
                .addAount(account.name, account.pwd, account.admin, account.adminPwd)
            LkCommand.addUser(account.name, account.pwd, account.admin, account.adminPwd)
            // The new row is the last index. For example, size 4 after the append gives position
            // 3.
            accountAdapter.notifyItemInserted(accountAdapter.data.size - 1)
            DataCenter().setVersion()
            dialog.dismiss()
        }
        contentView.findViewById<View>(R.id.cancel).setOnClickListener { dialog.dismiss() }
        // Converts the 437 dp dialog width to pixels, so density 2.0 gives 874 px. The width is
        // applied after show(), once the dialog has a window.
        val dp = requireContext().resources.displayMetrics.density
          dialog.show()
        val window: Window? = dialog.getWindow()
        if (window != null) {
            val layoutParams: WindowManager.LayoutParams? = window.getAttributes()
            layoutParams?.width = (437 * dp).toInt()
            window.setAttributes(layoutParams)
            window.setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
     }
    private fun initView(){
        var accounts = DataCenter().getAccounts(this.name!!,this.pwd!!,requireContext())
        // Removes only the first account whose name equals its admin and then stops. The break
        // also avoids reading indices that shifted after removeAt.
        for (i in 0 until accounts.size){
            if (accounts[i].name== accounts[i].admin){
                accounts.removeAt(i)
                break
            }
        }
        binding.recycler.layoutManager = LinearLayoutManager(requireContext())
        accountAdapter = AccountAdapter(accounts)
        binding.recycler.adapter = accountAdapter
        binding.add.setOnClickListener {
            // accounts is the adapter's data list, so this count reflects rows added or deleted
            // since the screen opened. At 50 or more, a toast is shown instead of the dialog.
            if (accounts.size>=50){
                Toast.makeText(requireContext(),getString(R.string.CreateAccountTips),Toast.LENGTH_SHORT).show()
                return@setOnClickListener
            }
            loginDialog()
        }
    }
    /**
     * Inner class, so it can reach requireContext, getString and irActivity of the enclosing
     * fragment.
     */
    inner class AccountAdapter(var data:MutableList<Acount>):RecyclerView.Adapter<MyHolder>(){
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MyHolder {
            val view = LayoutInflater.from(parent.context).inflate(R.layout.item_account,parent,false)
           return MyHolder(view)
        }

        override fun getItemCount(): Int {
           return data.size
        }

        override fun onBindViewHolder(holder: MyHolder, position: Int) {
            var account = data[position]
            holder.name.text = account.name
            holder.pwd.text = account.pwd
            holder.delete.setOnClickListener {
               var dialog = MessageDialog(requireContext())
                dialog.show(getString(R.string.DeleteAccount),getString(R.string.delete_account)){
                    // layoutPosition is read when the user confirms, so it points to the row's
                    // current place even if earlier rows were removed after binding. The same
                    // value is then passed to notifyItemRemoved.
                    val da = data.removeAt(holder.layoutPosition)
                    LkConfig.accountVersion++
                    DataCenter().setVersion()
                    // The removed Acount object itself, with its name, password, admin and
                    // adminPwd, is passed on to storage, the device commands and
                    // MultiviewLiveData.
                    DataCenter().delAccount(da,requireContext())
                    DeviceControl.get().delAccount(da.name,da.pwd,da.admin,da.adminPwd)
                    LkCommand.deleteUser(da.name,da.pwd)
                    MultiviewLiveData.delDeviceCount(da)
                    notifyItemRemoved(holder.layoutPosition)
                }

            }
            holder.setDeivce.setOnClickListener {
                // Uses the account captured when the row was bound and passes its name and
                // password to the host activity.
                irActivity.allocateDevice(account.name,account.pwd)
            }
       }
    }

    /**
     * Looks up the row's four views once per holder, so binding only sets text and listeners.
     */
    class MyHolder(itemView: View):RecyclerView.ViewHolder(itemView){
        var name =itemView.findViewById<TextView>(R.id.name)
        var pwd =itemView.findViewById<TextView>(R.id.pwd)
        var delete =itemView.findViewById<View>(R.id.delete)
        var setDeivce = itemView.findViewById<View>(R.id.setDeivce)

    }

    companion object {
        /**
         * Use this factory method to create a new instance of
         * this fragment using the provided parameters.
         *
         * @param param1 Parameter 1.
         * @param param2 Parameter 2.
         * @return A new instance of fragment AccountFragment.
         */
        @JvmStatic
        fun newInstance(param1: String, param2: String) =
            AccountFragment().apply {
                // Stored as fragment arguments, so onCreate can read them again when the fragment
                // is recreated.
                arguments = Bundle().apply {
                    putString(ARG_PARAM1, param1)
                    putString(ARG_PARAM2, param2)
                }
            }
    }
}
