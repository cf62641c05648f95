/*
 * Displays a scanned address-book result as a contact card, and on a button tap passes the parsed
 * fields to ResultHandler.addContact. startAddContactActivity stores the result and the handler in
 * static fields before launching, because BaseActivity.onCreate runs initView, initAction and
 * initData in that order and initData reads those statics. onDestroy clears the statics only when
 * the activity is really finishing.
 */
package com.milevia.lib.scannner;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.util.TypedValue;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.zxing.client.result.AddressBookParsedResult;
import com.milevia.lib.scannner.result.ResultHandler;

public class AddContactActivity extends BaseActivity {

    /**
     * Must be set by startAddContactActivity before this activity is created, because initData
     * uses it directly.
     */
    private static AddressBookParsedResult addressResult;
    private static ResultHandler resultHandler;

    private TextView tv_name;
    private TextView tv_company;
    private TextView tv_job;
    private LinearLayout ll_tels;
    private LinearLayout ll_emails;
    private TextView tv_note;
    private Button btn_addcontact;
    private LinearLayout ll_address;
    private LinearLayout ll_urls;

    private String[] names;
    private String[] phoneNumbers;
    private String[] emails;
    private String[] addresses;
    private String[] urls;
    private String note;
    private String company;
    private String job;
    private String[] addressesTypes;
    private String[] phoneNumberTypes;
    private String[] emailTypes;


    /**
     * Finishes the calling activity right after starting this one, so pressing back here does not
     * return to it.
     */
    public static void startAddContactActivity(Activity context, AddressBookParsedResult result, ResultHandler h) {
        AddContactActivity.addressResult = result;
        resultHandler = h;
        context.startActivity(new Intent(context, AddContactActivity.class));
        context.finish();
    }

    @Override
    public int getLayoutId() {
        return R.layout.activity_contact;
    }

    @Override
    public void initView() {
        setTvTitle("添加联系人");
        tv_name = findViewById(R.id.tv_name);
        tv_company = findViewById(R.id.tv_company);
        ll_address = findViewById(R.id.ll_address);
        tv_job = findViewById(R.id.tv_job);
        ll_tels = findViewById(R.id.ll_tels);
        ll_emails = findViewById(R.id.ll_emails);
        ll_urls = findViewById(R.id.ll_urls);
        tv_note = findViewById(R.id.tv_note);
        btn_addcontact = findViewById(R.id.btn_addcontact);
    }

    @Override
    public void initAction() {
        btn_addcontact.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the values cached by initData, plus nicknames, pronunciation, messenger,
                // birthday and geo, which are read straight from addressResult at tap time.
                resultHandler.addContact(names, addressResult.getNicknames(),
                        addressResult.getPronunciation(), phoneNumbers,
                        phoneNumberTypes, emails, emailTypes, note,addressResult.getInstantMessenger(),
                        addresses, addressesTypes, company, job, urls,
                        addressResult.getBirthday(), addressResult.getGeo());
            }
        });
    }

    @Override
    public void initData(Bundle savedInstanceState) {

        // The parsed arrays may be null. Each list section below is filled only when its array is
        // non-empty, and otherwise its container stays empty.
        addresses = addressResult.getAddresses();
        addressesTypes = addressResult.getAddressTypes();
        phoneNumbers = addressResult.getPhoneNumbers();
        phoneNumberTypes = addressResult.getPhoneTypes();
        emails = addressResult.getEmails();
        emailTypes = addressResult.getEmailTypes();
        names = addressResult.getNames();
        urls = addressResult.getURLs();
        note = addressResult.getNote();
        company = addressResult.getOrg();
        job = addressResult.getTitle();

        tv_name.setText(appendText(names));
        if (addresses!=null && addresses.length>0) {
            addViewToContainer(addresses, ll_address);
        }
        if (phoneNumbers!=null && phoneNumbers.length>0) {
            addViewToContainer(phoneNumbers, ll_tels);
        }
        if (emails!=null && emails.length>0) {
            addViewToContainer(emails, ll_emails);
        }
        if (urls!=null && urls.length>0) {
            addViewToContainer(urls, ll_urls);
        }
        // A null note, company or title simply shows empty text.
        tv_note.setText(note);
        tv_company.setText(company);
        tv_job.setText(job);
    }

    /**
     * 通过循环遍历，添加TextView到LinearLayout中
     */
    private void addViewToContainer(String[] sourceDatas, LinearLayout layout) {
        // Adds one TextView per entry with every autolink type enabled, so phone numbers, emails
        // and web addresses become tappable through LinkMovementMethod. The layout is never
        // cleared first, so calling this twice on one container would duplicate the rows.
        for (String url : sourceDatas) {
            TextView urlTextView = new TextView(this);
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            urlTextView.setText(url);
            urlTextView.setAutoLinkMask(Linkify.ALL);
            urlTextView.setLinkTextColor(getResources().getColor(R.color.light_blue));
            urlTextView.setMovementMethod(LinkMovementMethod.getInstance());
            urlTextView.setTextColor(getResources().getColor(R.color.contents_text));
            urlTextView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14);
            layout.addView(urlTextView, params);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's up arrow finishes this screen, and super still runs afterwards.
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Puts a space after every entry, so ["A","B"] gives "A B " with a trailing space. Null or an
     * empty array gives "".
     */
    private String appendText(String[] displayResult) {
        if (displayResult == null || displayResult.length == 0) {
            return "";
        }
        StringBuffer result = new StringBuffer();
        for (String s : displayResult) {
            result.append(s).append(" ");
        }
        return result.toString();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (!isFinishing()) return;//重建(如旋转屏幕)时新的实例还要用它们
        addressResult = null;
        resultHandler = null;
    }

}
