/*
 * Builds an editable settings dialog from an XML file: onCreate parses the entries for caseName
 * into map and builds one row per entry only if parsing succeeds. testConfig is the object
 * xmlRead.getTestConfig returns for classPath and the parsed map, and each checkbox or number box
 * writes its new value into the matching field of that object by reflection. Pressing OK hands
 * that same object to the subclass's clickOkDo, which decides whether the dialog closes.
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

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public abstract  class LandiTestConfigDialog extends Dialog {

    private static final String TAG = "landi_tag_andcomlib_LandiTestConfigDialog";
    Context context;
    String attribute;
    String caseName;
    String fileName;
    String classPath;


    ViewGroup.LayoutParams W_H_MatchParentLayoutPara = new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.MATCH_PARENT);
    LinearLayout.LayoutParams W_Match_H_WrapLayoutParam = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT);
    LinearLayout.LayoutParams W_Wrap_H_WrapLayoutParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);


    XmlRead xmlRead = new  XmlRead();
    /**
     * Filled by saxReader; its insertion order fixes the order of the rows on screen.
     */
    LinkedHashMap<String,Object> map = new LinkedHashMap<String, Object>();

    /**
     * Stays null until addConfigView runs; the row listeners and the OK button all share this one
     * instance.
     */
    Object testConfig = null;

    /*
    caseName：用例名字
    fileName：配置文件名字
    classPath：配置类所在的全路径
    attribute：配置文件的参数名字
    */
    public LandiTestConfigDialog(Context context, String fileName, String classPath, String attribute, String caseName) {
        super(context);
        this.context = context;
        this.caseName = caseName;
        this.fileName = fileName;
        this.attribute = attribute;
        this.classPath = classPath;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.i(TAG, "onCreate");
        setTitle("config param");
        // If parsing fails the dialog keeps only its title, with no rows and no OK button.
        boolean parsed = saxReader(fileName,attribute,caseName);
        Log.i(TAG,"解析是否成功:"+parsed);
        if(parsed){
            setView();
        }
    }

    /*读取配置文件，根据route判断*/
    private boolean saxReader( String fileName, String attribute, String caseName ){
        boolean parsed;
            // A path starting with "/" is read by readXmlOut; any other, such as the demo's
            // "com/landicorp/xml/ConfigurationTestDemo.xml", goes to readXmlIn. A null fileName
            // throws here.
            if (fileName.startsWith("/")) {
                parsed = xmlRead.readXmlOut(fileName, attribute, caseName, map);
            } else {
                parsed = xmlRead.readXmlIn(fileName, attribute, caseName, map);
            }
        return parsed;
    }

    /*
    * 为每个配置项添加复选框或数字输入框
    * */
    private void addConfigView(final ViewGroup mainLayout){

        // Created before any listener is attached, so every row writes into this object; if
        // classPath cannot be loaded, cls is null and setFiled returns false on each change.
        testConfig = xmlRead.getTestConfig(classPath,map);
        final Class cls = ClassUtils.getTestConfigClass(classPath);
        Set<Map.Entry<String, Object>> entries = map.entrySet();    //entrySet() 取出一组映射关系对
        for (Map.Entry<String, Object> configuration : entries ) {
            final String fieldName = configuration.getKey();
            Object fieldValue = configuration.getValue();
            // Only a value equal to the String "true" or "false" becomes a checkbox; any other
            // value, a Boolean included, gets a numeric box, and a null value throws.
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
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        Log.i(TAG, "value:" + isChecked);
                        // Stores a Boolean; setFiled prints a failed write and returns false,
                        // which is ignored here.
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
                // The text is set before the watcher is attached, so filling in the start value
                // writes nothing back.
                et.setText(fieldValue.toString());
                et.setInputType(InputType.TYPE_CLASS_NUMBER);
                et.addTextChangedListener(new TextWatcher() {
                    @Override
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                    }

                    @Override
                    public void onTextChanged(CharSequence s, int start, int before, int count) {
                        Log.i(TAG, "value:" + et.getText().toString());
                        // Empty text, or a digit string past int range such as 2147483648, keeps
                        // the last stored value.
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
            public void onClick(View v) {
                // Passes the object the rows have been editing; the dialog stays open unless
                // clickOkDo closes it, as the demo does with cancel().
                clickOkDo(testConfig);
            }
        });
        mainLayout.addView(btn,W_Match_H_WrapLayoutParam);
    }


    /*设置用例配置显示界面*/
    private void setView(){
        LinearLayout mainLayout = new LinearLayout(context);
        mainLayout.setOrientation(LinearLayout.VERTICAL);
        mainLayout.setKeepScreenOn(true);

        // The layout becomes the content first; rows added afterwards still appear because they go
        // into this same view.
        this.setContentView(mainLayout, W_H_MatchParentLayoutPara);
        addConfigView(mainLayout);
        addOkButton(mainLayout);
    }


    /**
     * Called on each OK press, and repeated presses pass the same edited instance.
     */
    public abstract void clickOkDo( Object config );



    /*
    *功能：测试用例的调用
    * 参数context需要外部传入
    */
    private void demo(Context context) {
        // clickOkDo casts to ConfigurationTestDemo, so classPath must name that class or the cast
        // throws ClassCastException.
        LandiTestConfigDialog mTestCfgDialog = new LandiTestConfigDialog(context, "com/landicorp/xml/ConfigurationTestDemo.xml", "com.landicorp.xml.ConfigurationTestDemo","name","BtCtsSdk") {
            @Override
            public void clickOkDo(Object config) {
                ConfigurationTestDemo test = (ConfigurationTestDemo)config;
                Log.i(TAG, "@@@@@exchangeDataTimeout:" + test.exchangeDataTimeout);
                Log.i(TAG, "@@@@@exchangeDataTime:" + test.exchangeDataTime);
                Log.i(TAG, "@@@@@exchangeDataLength:" + test.exchangeDataLength);
                Log.i(TAG, "@@@@@isDisBond:" + test.isDisBond);
                Log.i(TAG, "@@@@@openTime:" + test.openTime);
                Log.i(TAG, "@@@@@scanTime:" + test.scanTime);
                cancel();
            }
        };
        mTestCfgDialog.show();
    }

}
