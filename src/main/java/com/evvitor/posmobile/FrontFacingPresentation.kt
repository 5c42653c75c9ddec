/*
 * Shows the current order to the customer on a secondary display: the cart list, a totals header,
 * the customer's loyalty details and one promo slot picked at random. All of these are configured
 * from the optional device's additional settings. onCreate reads those settings, wires the views
 * and the adapter, and loads the initial order; refresh is then called with each new order to
 * rebuild the header, the customer text and the button label, and to pick a promo again. Loyalty
 * sign-up is a chain of dialogs (name, then phone, then optionally email) driven by on-screen
 * keyboards. Database work runs in GlobalScope on the IO dispatcher, and follow-up dialogs are
 * shown from the Main dispatcher.
 */
package com.evvitor.posmobile

import android.app.Presentation
import android.inputmethodservice.Keyboard
import android.inputmethodservice.KeyboardView
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.Display
import android.view.View
import android.view.WindowManager
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView

import androidx.appcompat.app.AlertDialog
import androidx.cardview.widget.CardView
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evvitor.posmobile.db.entity.Customer
import com.evvitor.posmobile.frontfacing.ItemsAdapter
import com.google.android.material.dialog.MaterialAlertDialogBuilder

import java.io.File
import java.util.UUID

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.launch

/**
 * The activity supplies every customer lookup, insert, update, sync and order assignment used
 * here. initOrderData is loaded into the adapter in onCreate. When ffsDevice is null, no promo is
 * shown, the loyalty controls stay as the layout defines them, and the adapter keeps its defaults,
 * because each setting check then compares null with "true".
 */
class FrontFacingPresentation(val activity: MainActivity, display: Display, val initOrderData: OrderFullData?, val ffsDevice: Device? = null) : Presentation(
    activity, display,
    R.style.AppTheme) {
    /**
     * Created in onCreate. refresh touches it only when header is non-null, and header is assigned
     * after the adapter exists.
     */
    lateinit var frontFacingAdapter: ItemsAdapter
    var header: TextView? = null
    var cartView: RecyclerView? = null
    /**
     * Holds the order last shown: initOrderData from onCreate, then whatever each refresh call
     * receives, including null.
     */
    var currentOrderData: OrderFullData? = null
    var promoHeading: TextView? = null
    var promoText: TextView? = null
    var promoImg: ImageView? = null
    var additional: CardView? = null
    var customerInfo: TextView? = null
    /**
     * Set by refresh only when the order has a non-empty customer name. The edit branch of the
     * create/edit button reads it.
     */
    var orderCustomerGUID: String? = null
    /**
     * Its label doubles as state: "EDIT CUSTOMER INFO" makes a click open the edit flow, and any
     * other label opens the create flow. refresh sets the label.
     */
    var createEditButton: Button? = null
    /**
     * Read from the "collect_email" setting. When true, the email dialog follows a successful
     * create or edit.
     */
    var collectEmail: Boolean = false
    /**
     * Parsed with toIntOrNull, so a setting such as "abc" leaves this null, and new customers then
     * keep whatever group Customer() starts with.
     */
    var defaultCustomerGroup: Int? = null

    /**
     * Checks promo slots 0 to 3 and keeps each slot that has a non-empty heading, text or picture.
     * For example, if only slots 1 and 3 have values, the list is [1, 3] and random() picks one of
     * them. Any field that is empty in the chosen slot leaves the matching view's current content
     * unchanged.
     */
    fun setPromoData() {
        if(ffsDevice == null) {
            return
        }
        val promoSlots = mutableListOf<Int>()

        for (i in 0..3) {
            val promoHead = ffsDevice.getAdditional("promo_heading_$i")
            val promoTxt = ffsDevice.getAdditional("promo_text_$i")
            val promoPic = ffsDevice.getAdditional("promo_pic_$i")
            // Together with the inner check, a slot is skipped only when all three of its values
            // are empty.
            if(promoHead.isEmpty() && promoTxt.isEmpty()) {
                if (promoPic.isEmpty()){
                    continue
                }
            }
            promoSlots += i
        }
        if(promoSlots.isEmpty()) {
            // Both callers check additional for null first, so the assertion holds on those paths.
            additional!!.visibility = View.GONE;
            return
        }

        val slot = promoSlots.random()

        val promoHead = ffsDevice.getAdditional("promo_heading_$slot")
        val promoTxt = ffsDevice.getAdditional("promo_text_$slot")
        val promoPic = ffsDevice.getAdditional("promo_pic_$slot")

        if(promoHead.isNotEmpty()) {
            promoHeading?.text = promoHead
        }
        if(promoTxt.isNotEmpty()) {
            promoText?.text = promoTxt
        }
        if(promoPic.isNotEmpty() && promoImg != null) {
            // Keeps only the text after the last "/". For example, "images/promo1.png" becomes
            // "promo1.png". A value with no slash makes lastIndexOf return -1, so the whole string
            // is kept.
            val filename = promoPic.substring(promoPic.lastIndexOf("/") + 1)
            var imagePath = context.applicationContext.filesDir.toString()
            // The files directory is mapped to its sibling app_flutter, e.g.
            // ".../com.evvitor.posmobile/files" becomes
            // ".../com.evvitor.posmobile/app_flutter". replace swaps every "/files" in the path.
            imagePath = imagePath.replace("/files", "/app_flutter")
            imagePath = "$imagePath/$filename"
            Log.e("ACADIA", "Full path: $imagePath")
            val imgFile = File(imagePath)
            if (imgFile.exists()) {
                promoImg!!.setImageURI(Uri.fromFile(imgFile))
            } else {
                // A missing image file is reported in the heading view, not by hiding the card.
                promoHeading!!.text = "Pic not found!!"
            }
        }
    }

    /**
     * Builds the name dialog without showing it; the caller sizes and shows it. Passing a customer
     * prefills the name and selects the edit flow. Ok leads to the phone dialog, whose callback
     * checks for duplicates, then inserts or updates the customer, syncs, and may chain the email
     * dialog.
     */
    fun customerCreateDialog(existingCustomer: Customer? = null): AlertDialog {
        val alertDialogBuilder: AlertDialog.Builder= MaterialAlertDialogBuilder(
            context,
            R.style.MaterialDialogStyle)

        val inflater = layoutInflater
        val dialogLayout: View = inflater.inflate(R.layout.dialog_customer_name, null)

        val custName = dialogLayout.findViewById<TextView>(R.id.customer_name)
        if(existingCustomer !== null) {
            custName.text = existingCustomer.customer_name
        }
        val keyboardView = dialogLayout.findViewById<KeyboardView>(R.id.keyboardview)
        keyboardView.isEnabled = true
        // The alphabetic layout comes from the kbd_alpha XML. The phone and email dialogs load
        // their own layouts the same way.
        keyboardView.keyboard = Keyboard(context, R.xml.kbd_alpha)
        keyboardView.setOnKeyboardActionListener(
            object : KeyboardView.OnKeyboardActionListener {
                override fun onKey(primaryCode: Int, keyCodes: IntArray?) {
                    val oldCurValue = custName.text.toString()
                    // Key code -100 deletes the last character, so "Ann" becomes "An", and a
                    // one-character value is cleared. Every other code is appended as a character
                    // code; for example, 65 appends 'A'.
                    if (primaryCode == -100) {
                        if(oldCurValue.length <= 1) {
                            custName.text = ""
                        } else {
                            custName.text = oldCurValue.substring(0, oldCurValue.length - 1)
                        }
                    } else {
                        val newCurValue = oldCurValue + primaryCode.toChar()
                        custName.text = newCurValue
                    }
                }

                override fun onPress(primaryCode: Int) {}
                override fun onRelease(primaryCode: Int) {}
                override fun onText(text: CharSequence?) {}
                override fun swipeDown() {}
                override fun swipeLeft() {}
                override fun swipeRight() {}
                override fun swipeUp() {}
            })

        alertDialogBuilder.setView(dialogLayout)
            .setPositiveButton("Ok") { _, _ ->
                val customerName = custName.text.toString()
                // Returning only skips the rest of the listener. AlertDialog buttons dismiss the
                // dialog by default, so the cashier has to open it again.
                if (customerName.isEmpty()) {
                    Utils().showAlert(context, "Error", "Name is empty")
                    return@setPositiveButton
                }

                // In the edit flow, the phone dialog opens with the customer's current number
                // filled in.
                val phoneDialog = customerPhoneDialog(existingCustomer) {enteredPhone ->
                    // closure for phone number get, validate, and insert into customer db
                    GlobalScope.launch(Dispatchers.IO) {
                        // Only digits are stored and searched, so "12-34 5" becomes "12345". Input
                        // made only of symbols ends up empty and is rejected.
                        val customerPhone = enteredPhone.filter { it.isDigit() }
                        if (customerPhone.isEmpty()) {
                            Utils().showAlert(context, "Error", "Phone number is empty.")
                            return@launch
                        }

                        val findExisting = activity.findCustomer("phone", customerPhone)

                        // When editing, a phone match counts as a conflict only if it belongs to a
                        // different id. Keeping your own number finds yourself and is allowed.
                        // When creating, any match is rejected.
                        if(existingCustomer !== null && findExisting !== null && findExisting.id != existingCustomer.id) {
                            Utils().showAlert(context, "Error", "Phone already exists on another customer. Please use 'Find' button.")
                            return@launch
                        } else if(findExisting !== null && existingCustomer == null) {
                            Utils().showAlert(context, "Error", "Phone already exists. Please use 'Find' button.")
                            return@launch
                        }

                        if(existingCustomer == null) {
                            //create flow
                            val newCustomer = Customer()
                            newCustomer.customer_name = customerName
                            newCustomer.phone_number = customerPhone
                            // A fresh random UUID identifies the new customer. It is the key that
                            // the email dialog later uses to store the address.
                            newCustomer.guid = UUID.randomUUID().toString()
                            newCustomer.status = "pending"
                            if (defaultCustomerGroup != null) {
                                newCustomer.customer_group = defaultCustomerGroup
                            }
                            val newId = activity.insertCustomer(newCustomer)
                            // The database id is stored on the object before it is assigned to the
                            // order, so the assigned customer carries its id.
                            newCustomer.id = newId!!
                            activity.runSync("customers")

                            activity.assignOrderCustomer(newCustomer)

                            if(collectEmail) {
                                // Switches to the Main dispatcher because Android dialogs must be
                                // built and shown on the UI thread, and this code is running on
                                // IO.
                                GlobalScope.launch(Dispatchers.Main) {
                                    val emailDialog =
                                        customerEmailDialog(newCustomer)
                                    // Every dialog opened here is sized to match the parent, and
                                    // then this presentation's window attributes are copied onto
                                    // the dialog's window.
                                    emailDialog.window!!.setLayout(
                                        WindowManager.LayoutParams.MATCH_PARENT,
                                        WindowManager.LayoutParams.MATCH_PARENT
                                    )
                                    emailDialog.window!!.attributes = window?.attributes
                                    emailDialog.show()
                                }
                            }
                        } else {
                            //edit flow
                            existingCustomer.phone_number = customerPhone
                            existingCustomer.customer_name = customerName
                            existingCustomer.status = "pending"
                            activity.updateCustomer(existingCustomer)
                            activity.runSync("customers")

                            if(collectEmail) {
                                GlobalScope.launch(Dispatchers.Main) {
                                    val emailDialog =
                                        customerEmailDialog(existingCustomer)
                                    emailDialog.window!!.setLayout(
                                        WindowManager.LayoutParams.MATCH_PARENT,
                                        WindowManager.LayoutParams.MATCH_PARENT
                                    )
                                    emailDialog.window!!.attributes = window?.attributes
                                    emailDialog.show()
                                }
                            }
                        }
                    }
                }
                phoneDialog.window!!.setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT
                );
                phoneDialog.window!!.attributes = window?.attributes

                phoneDialog.show()

            }
            .setNeutralButton("Cancel") { dialog, _ ->
                dialog.cancel()
            }

        return alertDialogBuilder.create()
    }

    /**
     * Uses the numeric keyboard and, when given a customer, prefills the stored number. Ok rejects
     * empty text and otherwise passes the raw text to cb on the click's thread. Each caller
     * filters the digits and moves to IO itself.
     */
    fun customerPhoneDialog(existingCustomer: Customer? = null, cb: (phone: String) -> Unit): AlertDialog {
        val alertDialogBuilder: AlertDialog.Builder= MaterialAlertDialogBuilder(
            context,
            R.style.MaterialDialogStyle);

        val inflater = layoutInflater
        val dialogLayout: View = inflater.inflate(R.layout.dialog_customer_phone, null)

        val custPhone: TextView = dialogLayout.findViewById<TextView>(R.id.phone_no)
        if(existingCustomer !== null) {
            custPhone.text = existingCustomer.phone_number
        }
        val keyboardView = dialogLayout.findViewById<KeyboardView>(R.id.keyboardview)
        keyboardView.isEnabled = true
        keyboardView.keyboard = Keyboard(context, R.xml.kbd_numeric)
        keyboardView.setOnKeyboardActionListener(
            object : KeyboardView.OnKeyboardActionListener {
                override fun onKey(primaryCode: Int, keyCodes: IntArray?) {
                    val oldCurValue = custPhone.text.toString()
                    // Uses the same backspace code and appending rule as the name keyboard.
                    if (primaryCode == -100) {
                        if(oldCurValue.length <= 1) {
                            custPhone.text = ""
                        } else {
                            custPhone.text = oldCurValue.substring(0, oldCurValue.length - 1)
                        }
                    } else {
                        val newCurValue = oldCurValue + primaryCode.toChar()
                        custPhone.text = newCurValue
                    }
                }

                override fun onPress(primaryCode: Int) {}
                override fun onRelease(primaryCode: Int) {}
                override fun onText(text: CharSequence?) {}
                override fun swipeDown() {}
                override fun swipeLeft() {}
                override fun swipeRight() {}
                override fun swipeUp() {}
            })

        alertDialogBuilder.setView(dialogLayout)
            .setPositiveButton("Ok") { _, _ ->
                val enteredPhone = custPhone.text.toString()
                if (enteredPhone.isEmpty()) {
                    Utils().showAlert(context, "Error", "Phone is empty")
                    return@setPositiveButton
                }
                // cb receives the text unfiltered, for example "555-12", exactly as typed.
                cb(enteredPhone)
            }
            .setNeutralButton("Cancel") { dialog, _ ->
                dialog.cancel()
            }

        return alertDialogBuilder.create()
    }

    /**
     * Opens with an empty field. Ok rejects empty input, then on IO rejects any email that already
     * belongs to some customer, including this customer's own stored address.
     */
    fun customerEmailDialog(createdCustomer: Customer): AlertDialog {
        val alertDialogBuilder: AlertDialog.Builder= MaterialAlertDialogBuilder(
            context,
            R.style.MaterialDialogStyle);

        val inflater = layoutInflater
        val dialogLayout: View = inflater.inflate(R.layout.dialog_customer_email, null)

        val custEmail = dialogLayout.findViewById<TextView>(R.id.customer_email)

        val keyboardView = dialogLayout.findViewById<KeyboardView>(R.id.keyboardview)
        keyboardView.isEnabled = true
        keyboardView.keyboard = Keyboard(context, R.xml.kbd_email)
        keyboardView.setOnKeyboardActionListener(
            object : KeyboardView.OnKeyboardActionListener {
                override fun onKey(primaryCode: Int, keyCodes: IntArray?) {
                    val oldCurValue = custEmail.text.toString()
                    // Same key handling as the other two keyboards.
                    if (primaryCode == -100) {
                        if(oldCurValue.length <= 1) {
                            custEmail.text = ""
                        } else {
                            custEmail.text = oldCurValue.substring(0, oldCurValue.length - 1)
                        }
                    } else {
                        val newCurValue = oldCurValue + primaryCode.toChar()
                        custEmail.text = newCurValue
                    }
                }

                override fun onPress(primaryCode: Int) {}
                override fun onRelease(primaryCode: Int) {}
                override fun onText(text: CharSequence?) {}
                override fun swipeDown() {}
                override fun swipeLeft() {}
                override fun swipeRight() {}
                override fun swipeUp() {}
            })

        alertDialogBuilder.setView(dialogLayout)
            .setPositiveButton("Ok") { _, _ ->
                val customerEmail = custEmail.text.toString()
                if (customerEmail.isEmpty()) {
                    Utils().showAlert(context, "Error", "Email is empty")
                    return@setPositiveButton
                }

                GlobalScope.launch(Dispatchers.IO) {
                    // find existing or alert
                    val findExisting = activity.findCustomer("email", customerEmail)
                    if(findExisting !== null) {
                        Utils().showAlert(context, "Error", "Customer already exists! Use 'Find' button.")
                        return@launch
                    }

                    // The in-memory object is updated and the address is saved by guid, so the
                    // customer must already have been inserted or updated before this runs. Skip
                    // cancels and leaves the email unset.
                    createdCustomer.email = customerEmail

                    activity.updateEmailByGuid(createdCustomer.guid, customerEmail)
                    activity.runSync("customers")
                }
            }
            .setNeutralButton("Skip") { dialog, _ ->
                dialog.cancel()
            }

        return alertDialogBuilder.create()
    }

    /**
     * Order matters here. The layout is set first, then the adapter is created and configured from
     * the settings, then the loyalty buttons are wired. After that the views are looked up, the
     * initial order is loaded, the list is attached, and a promo is picked.
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.frontfacing_screen)


        val customerInfoContainer = findViewById<View>(R.id.customer_info_container)
        val layoutManager = LinearLayoutManager(context)
        frontFacingAdapter = ItemsAdapter(context)

        val ffsBiggerFont = ffsDevice?.getAdditional("bigger_font")
        // Only the exact string "true" turns a setting on. Any other value, or a null device,
        // gives false.
        collectEmail = ffsDevice?.getAdditional("collect_email") == "true"
        if(ffsBiggerFont == "true") {
            frontFacingAdapter.setBiggerFont()
        }
        val enableLoyalty = ffsDevice?.getAdditional("enable_loyalty") == "true"
        if(enableLoyalty) {
            customerInfoContainer.visibility = View.VISIBLE

            val createCustBtn = findViewById<Button>(R.id.customer_enter_info)
            // Lets a returning customer enter a phone number, then looks it up by digits and
            // assigns the match to the order, or alerts when nothing is found.
            createCustBtn.setOnClickListener {
                val phoneDialog = customerPhoneDialog(null) {enteredPhone ->
                    // look up the customer by phone and assign it to the order
                    GlobalScope.launch(Dispatchers.IO) {
                        // Phones are stored as digits only, as the create dialog keeps them.
                        val customer = activity.findCustomer("phone", enteredPhone.filter { it.isDigit() })
                        if (customer == null) {
                            Utils().showAlert(context, "Error", "Phone not found.")
                            return@launch
                        }
                        activity.assignOrderCustomer(customer)
                    }
                }
                phoneDialog.window!!.setLayout(
                    WindowManager.LayoutParams.MATCH_PARENT,
                    WindowManager.LayoutParams.MATCH_PARENT
                )
                phoneDialog.window!!.attributes = window?.attributes

                phoneDialog.show()
            }

            createEditButton = findViewById<Button>(R.id.customer_create)
            createEditButton!!.setOnClickListener {
                // The label is compared as text, so it must match the string that refresh writes.
                if(createEditButton!!.text == "EDIT CUSTOMER INFO") {
                    // get cust by guid
                    GlobalScope.launch(Dispatchers.IO) {
                        // The label reads EDIT only after a refresh that also set a non-null guid,
                        // which is what lets the assertion rely on it.
                        val customerByGuid = activity.findCustomer("guid", orderCustomerGUID!!)
                        // When no customer matches the guid, no dialog opens and no message is
                        // shown.
                        if (customerByGuid != null) {
                            GlobalScope.launch(Dispatchers.Main) {
                                // open modal to edit
                                val customerEditDialog = customerCreateDialog(customerByGuid)
                                customerEditDialog.window!!.setLayout(
                                    WindowManager.LayoutParams.MATCH_PARENT,
                                    WindowManager.LayoutParams.MATCH_PARENT
                                )
                                customerEditDialog.window!!.attributes = window?.attributes
                                customerEditDialog.show()
                            }
                        }
                    }
                } else {
                    // open modal to create
                    val createDialog = customerCreateDialog()
                    createDialog.window!!.setLayout(
                        WindowManager.LayoutParams.MATCH_PARENT,
                        WindowManager.LayoutParams.MATCH_PARENT
                    )
                    createDialog.window!!.attributes = window?.attributes
                    createDialog.show()
                }
            }
        }

        // totals_only and total_only are separate flags and are passed to the adapter unchanged.
        val totalsOnly = ffsDevice?.getAdditional("totals_only") == "true"
        frontFacingAdapter.totalsOnly = totalsOnly
        val totalOnly = ffsDevice?.getAdditional("total_only") == "true"
        frontFacingAdapter.totalOnly = totalOnly
        val defCustGroup = ffsDevice?.getAdditional("default_customer_group")
        // The null-or-empty check smart-casts the value to non-null for toIntOrNull.
        if(!defCustGroup.isNullOrEmpty()) {
            defaultCustomerGroup = defCustGroup.toIntOrNull()
        }
        // A missing or non-numeric fee product id skips the call, so the adapter keeps its own
        // default.
        ffsDevice?.getAdditional("fee_product_id")?.toIntOrNull()?.let { frontFacingAdapter.setFeeProductId(it) }

        header = findViewById(R.id.frontfacing_header)
        additional = findViewById(R.id.additional)
        promoHeading = findViewById(R.id.promo_heading)
        promoText = findViewById(R.id.promo_text)
        promoImg = findViewById(R.id.promo_pic)
        customerInfo = findViewById(R.id.customer_info)


        // The initial data goes into the adapter before the adapter is attached to the list.
        // Header text is set only by refresh, so no totals show until the first refresh call.
        if (initOrderData != null) {
            frontFacingAdapter.refreshData(initOrderData)
            currentOrderData = initOrderData
        }
        cartView = findViewById<RecyclerView>(R.id.list_cart_view).apply {
            // The list's size can change with the cart, so fixed sizing is turned off.
            setHasFixedSize(false)
            this.layoutManager = layoutManager
            adapter = frontFacingAdapter
        }

        if (additional != null) {
            setPromoData()
        }

    }

    /**
     * Builds the header from the order's totals, with missing values counted as 0.0. For example,
     * total 12.5, reward -2 and cash 10 give "Total: …", then " Redeem: " with -2 formatted, then
     * a new line with "Cash Total: …". A reward of zero adds neither the Reward nor the Redeem
     * part.
     */
    fun refresh(orderData: OrderFullData?) {
        currentOrderData = orderData
        // header is null until onCreate runs, so an earlier call only stores the order and updates
        // the customer and promo parts.
        if (header != null) {
            val data = orderData?.order
            val total = data?.total ?: 0.0
            val rewardTotal = data?.reward_total ?: 0.0
            val cashTotal = data?.cash_total ?: 0.0

            var textTotal = "Total: ${Utils().formatMoney(total)}"

            if(rewardTotal > 0.0) {
                textTotal += " Reward: ${Utils().formatMoney(rewardTotal)}"
            }
            if(rewardTotal < 0.0) {
                textTotal += " Redeem: ${Utils().formatMoney(rewardTotal)}"
            }
            if(cashTotal > 0.0) {
                textTotal += "\nCash Total: ${Utils().formatMoney(cashTotal)}"
            }

            header!!.text = textTotal
            // A null order keeps the adapter's previous items, but the display is still redrawn
            // and the header shows a total of zero.
            if (orderData != null) {
                frontFacingAdapter.refreshData(orderData)
            }
            frontFacingAdapter.refreshDisplay()
        }

        // only gets ran on order refresh
        createEditButton?.text = "CREATE LOYALTY ACCOUNT"
        // The elvis operator binds tighter than the comparison, so a missing name counts as length
        // 0 and shows no customer text.
        if(orderData?.order?.customer_name?.length ?: 0 > 0 && customerInfo != null) {
            var textCustomer = orderData?.order?.customer_name.toString()

            // A balance that cannot be parsed as a number is shown as zero, while "15.5" is passed
            // on as 15.5 to formatMoney.
            val rewardBalance = orderData?.order?.getAdditional("reward_balance") ?: ""
            if(rewardBalance.isNotEmpty()) {
                textCustomer += "\nBalance: ${Utils().formatMoney(rewardBalance.toDoubleOrNull() ?: 0.0)}"
            }

            val custPhone = orderData?.order?.getAdditional("phone_number") ?: ""
            if(custPhone.isNotEmpty()) {
                textCustomer += "\n$custPhone"
            }

            // The EDIT label is set only when the order carries a customer guid, so a named order
            // with no guid keeps the CREATE label.
            orderCustomerGUID = orderData?.order?.customer_guid
            if(orderCustomerGUID != null) {
                createEditButton?.text = "EDIT CUSTOMER INFO"
            }

            customerInfo!!.text = textCustomer

        } else {
            // When the order has no customer name, the customer text is cleared. orderCustomerGUID
            // keeps its earlier value, but the label was already reset to CREATE above.
            customerInfo?.text = ""
        }

        // Each refresh runs the random slot pick again, so the promo can change with every order
        // update.
        if (additional != null) {
            setPromoData()
        }
    }
}
