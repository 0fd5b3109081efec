/*
 * Runs a callback pair off the caller's thread: startTrans starts a new thread that calls connect
 * and then disconnect on the held InterfaceTest, both with the same message. Debug is an
 * implementation of that interface that only logs.
 */
package com.landicorp.xml;

import com.landicorp.poslog.Log;

/*
 * 调用接口侧
 *
 * */
public class CallInterface {
    private static final String TAG = "";

    InterfaceTest test;

    public CallInterface(InterfaceTest test) {
        this.test = test;

    }

    public void setLinster(InterfaceTest test){
        this.test = test;
    }


    // 在新线程中回调一次 connect，再回调 disconnect
    public void startTrans(final String msg) {
        new Thread() {
            boolean flag = true;

            @Override
            public void run() {
                super.run();
                // flag is cleared after the first pass, so connect runs exactly once before
                // disconnect.
                while (flag) {
                    test.connect(msg);
                    flag = false;
                }
                test.disconnect(msg);
            }
        }.start();
    }

    static class Debug implements InterfaceTest {

        @Override
        public void connect(String msg) {
            Log.i(TAG,"connect");
        }

        @Override
        public void disconnect(String msg) {
            Log.i(TAG,"disConnect");
        }
    }
        public static void main() {
    }

}
