/*
 * Builds an editable settings dialog straight from an existing object: each declared field becomes
 * a row, a checkbox when its value prints as "true" or "false" and a numeric box otherwise. Edits
 * are written back into that same object by reflection as they happen, and OK passes it to the
 * subclass's clickOkDo. Unlike the XML-driven dialog, no file is read, and the rows come from the
 * object's own field values.
 */
package com.landicorp.xml;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.landicorp.poslog.Log;
import com.landicorp.system.ProductInfo;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public abstract class TestConfigDialog extends Dialog {
    Context context;
    private static final String TAG = "landi_tag_andcomlib_TestConfigDialog";

    ViewGroup.LayoutParams W_H_MatchParentLayoutPara = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
    LinearLayout.LayoutParams W_Match_H_WrapLayoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
    LinearLayout.LayoutParams W_Wrap_H_WrapLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);


    /**
     * Class of testConfig, taken once in the constructor; a null testConfig throws there.
     */
    Class cls;
    Object  testConfig = null;
    public TestConfigDialog( Context context, int themeResId, Object testConfig ) {
        super(context, themeResId);
        this.context = context;
        this.testConfig = testConfig;
        cls = testConfig.getClass();

    }

    public TestConfigDialog( Context context, Object testConfig ) {
        super(context);
        this.context = context;
        this.testConfig = testConfig;
        cls = testConfig.getClass();

    }

    @Override
    protected void onCreate( Bundle savedInstanceState ) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        setTitle("config param");
        setView();
    }

    private void addConfigView( final ViewGroup mainLayout ){

        // Rows follow the order getClassToMap returns; every declared field must be readable,
        // since one unreadable field makes that call return null and entrySet then throws.
        LinkedHashMap<String, Object> map = ClassUtils.getClassToMap(testConfig);
        Set<Map.Entry<String, Object>> entries = map.entrySet();    //entrySet() 取出一组映射关系对
        for (Map.Entry<String, Object> configuration : entries ) {
            final String fieldName = configuration.getKey();
            // For ConfigurationTestDemo, isDisBond false becomes an unchecked box and openTime 50
            // a box holding "50"; typing 75 there stores Integer 75.
            Object fieldValue = configuration.getValue().toString();
            // Values are compared by their text, so a Boolean or a String "true"/"false" becomes a
            // checkbox. A null field value throws.
            if (fieldValue.equals("true") || fieldValue.equals("false")) {
                LinearLayout linearLayout = new LinearLayout(context);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                CheckBox cb = new CheckBox(context);
                cb.setText(fieldName);
                boolean value = false;
                if (fieldValue.equals("true"))
                    value = true;

                cb.setChecked(value);

                cb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged( CompoundButton buttonView, boolean isChecked ) {
                        Log.i(TAG, "value:" + isChecked);
                        // Writes a Boolean into the field; setFiled prints any failure and returns
                        // false, which is ignored here.
                        ClassUtils.setFiled( cls, testConfig, fieldName, isChecked);
                    }
                });
                linearLayout.addView(cb, W_Wrap_H_WrapLayoutParams);
                mainLayout.addView(linearLayout, W_Match_H_WrapLayoutParam);
            } else {
                Log.i(TAG, "add configuration view");
                LinearLayout linearLayout = new LinearLayout(context);
                linearLayout.setOrientation(LinearLayout.HORIZONTAL);
                TextView tv = new TextView(context);
                tv.setText(fieldName);
                final EditText et = new EditText(context);
                // Set before the watcher is attached, so the start value is not written back.
                et.setText(fieldValue.toString());
                // Any value that does not print as "true" or "false" gets this digit box,
                // including a String field, and storing an Integer into a String field fails
                // inside setFiled.
                et.setInputType(InputType.TYPE_CLASS_NUMBER);
                et.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        Log.i(TAG, "value:" + et.getText().toString());
                        // Stores an Integer, which fits an Object, Integer or int field. Empty
                        // text, or digits past int range such as 2147483648, keep the last value.
                        if(!et.getText().toString().equals(""))
                            try {
                                ClassUtils.setFiled( cls, testConfig, fieldName, Integer.parseInt(et.getText().toString()));
                            } catch (NumberFormatException e) {
                                Log.i(TAG, "not an int:" + et.getText().toString());
                            }
                    }

                    @Override
                    public void afterTextChanged(Editable s) {

                    }
                });
                linearLayout.addView(tv, W_Wrap_H_WrapLayoutParams);
                linearLayout.addView(et, W_Match_H_WrapLayoutParam);
                mainLayout.addView(linearLayout, W_Match_H_WrapLayoutParam);
            }
        }
    }

    /*加入OK按钮*/
    private void addOkButton( final ViewGroup mainLayout ){
        Button btn = new Button(context);
        btn.setText("OK");
        btn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick( View v ) {
                // Hands over the instance the rows have edited in place; the dialog stays open
                // unless clickOkDo closes it.
                clickOkDo(testConfig);
            }
        });
        mainLayout.addView(btn,W_Match_H_WrapLayoutParam);
    }

    private void setView(){
        // Sizes the window to the width and height ProductInfo reports for this context before any
        // content is set.
        getWindow().setLayout(ProductInfo.getSrcWidth(context),ProductInfo.getSrcHeight(context));
        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setKeepScreenOn(true);
        // Rows and the button are added first, and the finished layout becomes the content last.
        addConfigView(mainLayout);
        addOkButton(mainLayout);
        this.setContentView(mainLayout, W_H_MatchParentLayoutPara);
    }


    /**
     * Called on each OK press with the same object given to the constructor.
     */
    public abstract void clickOkDo( Object config );
}
