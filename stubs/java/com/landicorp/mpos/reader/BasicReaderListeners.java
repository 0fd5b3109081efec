/*
 * Stand-in for the card-reader SDK's listener set (com.landicorp.mpos.reader.BasicReaderListeners):
 * one listener per reader request, each told of success with the request's answer or of an error
 * with a code (BasicReader.ERR_*) and a description.
 */
package com.landicorp.mpos.reader;

import com.landicorp.mpos.reader.model.MPosDeviceInfo;
import com.landicorp.mpos.reader.model.MPosEMVCompleteResult;
import com.landicorp.mpos.reader.model.MPosEMVContinueTradeResult;
import com.landicorp.mpos.reader.model.MPosEMVProcessResult;
import com.landicorp.mpos.reader.model.MPosSelectApplicationResult;
import com.landicorp.mpos.reader.model.UserData;
import com.landicorp.robert.comm.api.DeviceInfo;

import java.util.Map;

public class BasicReaderListeners {

    public interface ErrorListener {
        void onError(int errCode, String errDesc);
    }

    public enum WaitCardType {
        MAGNETIC_CARD, IC_CARD, RF_CARD
    }

    public interface OpenDeviceListener extends ErrorListener {
        void onOpenDeviceSucc();
    }

    public interface CloseDeviceListener extends ErrorListener {
        void onCloseDeviceSucc();
    }

    public interface GetDateTimeListener extends ErrorListener {
        /** yyyyMMddHHmmss */
        void onGetDateTimeSucc(String dateTime);
    }

    public interface GetDeviceCapabilityListener extends ErrorListener {
        void onGetDeviceCapabilitySucc(DeviceInfo.DevType linkType);
    }

    public interface GetDeviceElectricityListener extends ErrorListener {
        void onGetDeviceElectricitySucc(int percent);
    }

    public interface GetDeviceInfoListener extends ErrorListener {
        void onGetDeviceInfoSucc(MPosDeviceInfo deviceInfo);
    }

    public interface DisplayLinesListener extends ErrorListener {
        void onDisplayLinesSucc();
    }

    public interface PrintListener extends ErrorListener {
        void onPrintSucc();
    }

    public interface QuerryKeyInfoListener extends ErrorListener {
        /** Each loaded key ("MASTER 1", "MAC 1/2": type, master index/key index) to its value, in hex. */
        void onQuerryKeyInfoSucc(Map<String, String> keys);
    }

    public interface LoadMasterKeyListener extends ErrorListener {
        void onLoadMasterKeySucc();
    }

    public interface LoadMacKeyListener extends ErrorListener {
        void onLoadMacKeySucc();
    }

    public interface LoadPinKeyListener extends ErrorListener {
        void onLoadPinKeySucc();
    }

    public interface LoadTrackKeyListener extends ErrorListener {
        void onLoadTrackKeySucc();
    }

    public interface LoadSessionKeyListener extends ErrorListener {
        void onLoadSessionKeySucc();
    }

    public interface LoadSm4KeyListener extends ErrorListener {
        void onLoadSm4KeySucc();
    }

    public interface WaitingCardListener extends ErrorListener {
        void onWaitingCardSucc(WaitCardType cardType);
    }

    public interface InputPinListener extends ErrorListener {
        void onInputPinSucc(byte[] pinBlock);
    }

    public interface SendCommandListnener extends ErrorListener {
        /** The reply as hex text. */
        void onSendCommandSucc(String data);
    }

    public interface AddAidListener extends ErrorListener {
        void onAddAidSucc();
    }

    public interface AddPubKeyListener extends ErrorListener {
        void onAddPubKeySucc();
    }

    public interface ClearAidsListener extends ErrorListener {
        void onClearAidsSucc();
    }

    public interface ClearPubKeysListener extends ErrorListener {
        void onClearPubKeysSucc();
    }

    public interface ConfigDolListener extends ErrorListener {
        void onConfigDolSucc();
    }

    public interface StartEmvTradeListener extends ErrorListener {
        void onStartEmvTradeSucc(MPosSelectApplicationResult result);
    }

    public interface EMVProcessListener extends ErrorListener {
        void onEMVProcessSucc(MPosEMVProcessResult result);
    }

    public interface EMVContinueTradeListener extends ErrorListener {
        void onEMVContinueTradeSucc(MPosEMVContinueTradeResult result);
    }

    public interface EMVCompleteListener extends ErrorListener {
        void onEMVCompleteSucc(MPosEMVCompleteResult result);
    }

    public interface EMVStopListener extends ErrorListener {
        void onEMVStopSucc();
    }

    public interface QpbocStartListener extends ErrorListener {
        /** approvedOffline false: the trade must go online. record: the trade's BER-TLV data. */
        void onQpbocStartSucc(boolean approvedOffline, byte[] record);
    }

    public interface ReadOfflineFlowListener extends ErrorListener {
        void onReadOfflineFlowSucc(byte[] record);
    }

    public interface DeleteOfflineFlowListener extends ErrorListener {
        void onDeleteOfflineFlowSucc();
    }

    public interface GetOfflineFlowNumListener extends ErrorListener {
        void onGetOfflineFlowNumSucc(int num);
    }

    public interface DeleteAllOfflineFlowListener extends ErrorListener {
        void onDeleteAllOfflineFlowSucc();
    }

    public interface GetTrackDataCipherListener extends ErrorListener {
        void onGetTrackDataCipherSucc(byte[] cipher);
    }

    public interface GetTrackDataPlainListener extends ErrorListener {
        void onGetTrackDataPlainSucc(byte[] track);
    }

    public interface EnctyprDataByMposListener extends ErrorListener {
        void onEnctyprDataByMposSucc(byte[] cipher);
    }

    public interface DecryptDataByMposListener extends ErrorListener {
        void onDecryptDataByMposSucc(byte[] plain);
    }

    public interface CalcMacListener extends ErrorListener {
        void onCalcMacSucc(byte[] mac);
    }

    public interface GetPANListener extends ErrorListener {
        void onGetPANSucc(byte[] pan);
    }

    public interface GetPANCipherListener extends ErrorListener {
        void onGetPANCipherSucc(byte[] cipher);
    }

    public interface EnterFirmwareUpdateModeListener extends ErrorListener {
        void onEnterFirmwareUpdateModeSucc();
    }

    public interface SetUserDataListener extends ErrorListener {
        void onSetUserDataSucc();
    }

    public interface GetTaximeterDataListener extends ErrorListener {
        void onGetTaximeterDataSucc(UserData data);
    }

    public interface GetUserDataListener extends ErrorListener {
        void onGetUserDataSucc(String data);
    }

    public interface PowerUpICCardListener extends ErrorListener {
        void onPowerUpICCardSucc(byte[] atr);
    }

    public interface SendAPDUListener extends ErrorListener {
        void onSendAPDUSucc(byte[] response);
    }

    public interface PowerDownICCardListener extends ErrorListener {
        void onPowerDownICCardSucc();
    }

    public interface GetDeviceKeyBoardListener extends ErrorListener {
        void onGetDeviceKeyBoardSucc(int index);
    }

    public interface WaitForInputDataListener extends ErrorListener {
        void onWaitForInputDataSucc(String data);
    }

    public interface LoadQrCodePublicKeyListener extends ErrorListener {
        void onLoadQrCodePublicKeySucc();
    }

    public interface CreateQrCodeImageListener extends ErrorListener {
        void onCreateQrCodeImageSucc();
    }

    public interface GetSignImageListener extends ErrorListener {
        void onGetSignImageSucc(byte[] image);
    }

    public interface RequestRSAPinListener extends ErrorListener {
        void onRequestRSAPinSucc(byte[] pinData, int rsaLength);
    }

    public interface LoadX509CrtListener extends ErrorListener {
        void onLoadX509CrtSucc();
    }
}
