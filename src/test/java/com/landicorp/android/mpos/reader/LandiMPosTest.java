package com.landicorp.android.mpos.reader;

import static com.landicorp.mpos.reader.BasicReader.AUDIO_JACK;
import static com.landicorp.mpos.reader.BasicReader.ERR_CANCELLED;
import static com.landicorp.mpos.reader.BasicReader.ERR_NOT_CONNECTED;
import static com.landicorp.mpos.reader.BasicReader.ERR_NO_DATA;
import static com.landicorp.mpos.reader.BasicReader.ERR_NO_KEY;
import static com.landicorp.mpos.reader.BasicReader.ERR_OPEN;
import static com.landicorp.mpos.reader.BasicReader.ERR_PARAM;
import static com.landicorp.mpos.reader.BasicReader.ERR_TIMEOUT;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Environment;

import com.landicorp.android.mpos.reader.model.ENCTYPT_TYPE_ENUM;
import com.landicorp.android.mpos.reader.model.InputPinParameter;
import com.landicorp.android.mpos.reader.model.OnlineDataProcessResult.OnlineDataProcessOption;
import com.landicorp.android.mpos.reader.model.OnlineDataProcessResult;
import com.landicorp.android.mpos.reader.model.PBOCOnlineData;
import com.landicorp.android.mpos.reader.model.StartPBOCParam;
import com.landicorp.android.mpos.reader.model.StartPBOCResult;
import com.landicorp.android.mpos.reader.model.StartPBOCResult.StartPBOCResultOption;
import com.landicorp.liu.comm.api.DownloadCallback;
import com.landicorp.mpos.reader.BasicReaderListeners.*;
import com.landicorp.mpos.reader.model.LoadKeyParameter;
import com.landicorp.mpos.reader.model.MPosDeviceInfo;
import com.landicorp.mpos.reader.model.MPosPrintLine;
import com.landicorp.mpos.reader.model.MPosQPBOCStartTradeParameter;
import com.landicorp.mpos.reader.model.SM4KeyTypeEnum;
import com.landicorp.mpos.reader.model.UserData;
import com.landicorp.mpos.util.BERTLV;
import com.landicorp.mpos.util.ByteUtils;
import com.landicorp.mpos.util.TlvUtils;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.security.KeyFactory;
import java.security.MessageDigest;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/** LandiMPos's jobs, run as a caller app runs them, against the stand-in reader. */
@RunWith(RobolectricTestRunner.class)
public class LandiMPosTest {

    static final DeviceInfo JACK = new DeviceInfo("Audio jack", AUDIO_JACK, DeviceInfo.DevType.AUDIOJACK);
    static final String AID = "A0000003330101";
    /** 9F06 AID, 9F09 version, DF11-DF13 TAC default/online (floor limit passed)/denial (no CA key), 9F1B 100.00. */
    static final byte[] AID_PARAMS = hex("9F0607" + AID + "9F09020020" + "DF11050000000000"
            + "DF12050000008000" + "DF13058000000000" + "9F1B0400002710");
    static final byte[] CERT = Base64.getDecoder().decode("MIIBPDCB56ADAgECAghjS6duV5/pFjANBgkqhkiG9w0BAQsFADARMQ8wDQYDVQQDEwZyZWFkZXIwIBcNMjYxMjE0MjMzMDAwWhgPMjEyNjExMjAyMzMwMDBaMBExDzANBgNVBAMTBnJlYWRlcjBcMA0GCSqGSIb3DQEBAQUAA0sAMEgCQQCtFtnjg+v3Km6FbUH7HkWdURCpo6jY9S6/fr/SFpyE5hbFin6zQWgWY8Cgr9HlCmLjq9Fat2YJHnaPJ+IzOgIDAgMBAAGjITAfMB0GA1UdDgQWBBSkIYmNtfY80wlxKJRkXD0HA+zIhDANBgkqhkiG9w0BAQsFAANBAHxGYIHU/k+AjQpC9i8GfkfKlvCvInaa+TGq2cqVTM3ueNbb7yzpGjivpA62zOW5OsbjONNMdA81G3q2b+Km/nY=");
    static final byte[] CERT_KEY = Base64.getDecoder().decode("MIIBUwIBADANBgkqhkiG9w0BAQEFAASCAT0wggE5AgEAAkEArRbZ44Pr9ypuhW1B+x5FnVEQqaOo2PUuv36/0hachOYWxYp+s0FoFmPAoK/R5Qpi46vRWrdmCR52jyfiMzoCAwIDAQABAj9aEbPCFSgdPSLpAY8ixk5ALfKvEWm+TNXCbZ6LjmgGZCsmpMoqMkHIz6/kNmEMVTFMEfu73Ff5r0TYELfjTgECIQCuDqmV0/w4rYTvD0Snl6nP21OmoFj4918Gwv8AG4gI3wIhAP6ThiXzqs8MT+tvRvkEv9sA6C7czcPC+Xyld7PylVddAiA0Mhdu48weHwLfQZ/f9h4pQ+dY73re5ier+mvH13m61wIgIQGdhfQmtDuDbSH7ULP17/4ZHGJSZ0wzLp8Bexo7lJ0CIQCtrZV6QTgF0FCR4Jh5UCA6lGZveJJwoZXYzYbNNNGEFg==");

    private LandiMPos mpos;

    @Before
    public void openReader() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mpos = LandiMPos.getInstance(RuntimeEnvironment.getApplication());
        audio().setWiredHeadsetOn(true);
        ok(OpenDeviceListener.class, l -> mpos.openDevice(CommunicationManagerBase.CommunicationMode.MODE_DUPLEX, JACK, l));
    }

    @After
    public void closeReader() {
        mpos.cancleTrade();
        ok(CloseDeviceListener.class, mpos::closeDevice);
    }

    /** The short example: find the readers, open one, ask it, close it. */
    @Test
    public void findsOpensAndClosesReaders() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice m35 = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(m35).setName("M35");
        shadowOf(adapter).setBondedDevices(Collections.singleton(m35));

        Answer search = new Answer();
        mpos.startSearchDev(search.as(CommunicationManagerBase.DeviceSearchListener.class), true, true, 60000);
        assertEquals(AUDIO_JACK, ((DeviceInfo) search.next()[1]).getIdentifier());
        final DeviceInfo found = (DeviceInfo) search.next()[1];
        assertEquals("M35", found.getName());
        mpos.stopSearchDev();
        assertEquals("discoverComplete", search.next()[0]);

        ok(OpenDeviceListener.class, l -> mpos.openDevice(found, l));
        assertTrue(mpos.isConnected());
        assertEquals("00:11:22:33:44:55", ((MPosDeviceInfo) ok(GetDeviceInfoListener.class, mpos::getDeviceInfo)[0]).clientSN);
        ok(CloseDeviceListener.class, mpos::closeDevice);
        assertFalse(mpos.isConnected());
        assertEquals(ERR_NOT_CONNECTED, err(GetDateTimeListener.class, mpos::getDateTime));
    }

    @Test
    public void openFailsWithoutReaderOrWhenBrokenOff() throws Exception {
        audio().setWiredHeadsetOn(false);
        assertEquals(ERR_OPEN, err(OpenDeviceListener.class, l -> mpos.openDevice(JACK, l)));
        assertFalse(mpos.isConnected());
        DeviceInfo bad = new DeviceInfo("x", "not an address", DeviceInfo.DevType.BLUETOOTH);
        assertEquals(ERR_OPEN, err(OpenDeviceListener.class, l -> mpos.openDevice(bad, l)));

        BluetoothDevice m35 = BluetoothAdapter.getDefaultAdapter().getRemoteDevice("00:11:22:33:44:66");
        shadowOf(m35.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")))
                .blockConnect();
        Answer open = new Answer();
        mpos.openDevice(new DeviceInfo("M35", m35.getAddress(), DeviceInfo.DevType.BLUETOOTH), open.as(OpenDeviceListener.class));
        mpos.breakOpenProcess();
        assertEquals(ERR_OPEN, open.next()[1]);
        assertFalse(mpos.isConnected());
    }

    @Test
    public void readsReaderStatus() {
        String now = (String) ok(GetDateTimeListener.class, mpos::getDateTime)[0];
        assertTrue(now, now.matches("20\\d{12}"));
        RuntimeEnvironment.getApplication().sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 30).putExtra(BatteryManager.EXTRA_SCALE, 60));
        assertEquals(50, ok(GetDeviceElectricityListener.class, mpos::getDeviceElectricity)[0]);
        assertEquals(AUDIO_JACK, ((MPosDeviceInfo) ok(GetDeviceInfoListener.class, mpos::getDeviceInfo)[0]).clientSN);
        assertTrue(mpos.getLibVersion().length() > 0);
    }

    @Test
    public void drivesScreenPrinterKeyboardAndQrCode() {
        ok(DisplayLinesListener.class, l -> mpos.displayLines(1, 2, "请刷卡", true, 10, l));
        assertEquals(ERR_PARAM, err(DisplayLinesListener.class, l -> mpos.displayLines(4, 0, "x", false, 10, l)));
        ArrayList<MPosPrintLine> slip = new ArrayList<MPosPrintLine>(Arrays.asList(new MPosPrintLine("商户存根")));
        ok(PrintListener.class, l -> mpos.printSlip(1, slip, 30, l));
        assertEquals(ERR_PARAM, err(PrintListener.class, l -> mpos.printSlip(1, new ArrayList<MPosPrintLine>(), 30, l)));

        assertEquals(ERR_NO_KEY, err(CreateQrCodeImageListener.class, l -> mpos.craeteQrcodImage("pay:1", (byte) 30, l)));
        ok(LoadQrCodePublicKeyListener.class, l -> mpos.loadQrcodePubKey(hex("30820122"), l));
        ok(CreateQrCodeImageListener.class, l -> mpos.craeteQrcodImage("pay:1", (byte) 30, l));

        // Nobody keys in or signs on the host: the waits end by cancelling or by their timeout.
        Answer input = new Answer();
        mpos.getInputString("金额", (byte) 1, input.as(WaitForInputDataListener.class), 60);
        mpos.cancleTrade();
        assertEquals(ERR_CANCELLED, input.next()[1]);
        assertEquals(ERR_TIMEOUT, err(GetDeviceKeyBoardListener.class,
                l -> mpos.waitingDeviceKeyBoard(Arrays.asList("确认", "取消"), l, 0)));
        assertEquals(ERR_TIMEOUT, err(GetSignImageListener.class, l -> mpos.getSignImage(hex("01"), (byte) 0, l)));
    }

    @Test
    public void loadsKeysUnderTheirMasterKey() {
        master(1);
        byte[] mac = work("MAC", 1, 0);
        ok(LoadMacKeyListener.class, l -> mpos.loadMacKey((byte) 1, enc(1, mac), l));
        subKey("MAC", 1, 2);
        ok(LoadPinKeyListener.class, l -> mpos.loadPinKey((byte) 1, enc(1, work("PIN", 1, 0)), l));
        subKey("PIN", 1, 3);
        ok(LoadTrackKeyListener.class, l -> mpos.loadTrackKey((byte) 1, enc(1, work("TRACK", 1, 0)), l));
        subKey("TRACK", 1, 5);
        subKey("SESSION", 1, 0);
        LoadKeyParameter sm4 = new LoadKeyParameter();
        sm4.setMasterKeyIndex((byte) 1);
        sm4.setKeyID((byte) 4);
        sm4.setKeyType(SM4KeyTypeEnum.SM4_KEYTYPE_MAC);
        sm4.setKey(enc(1, work("MAC", 1, 4)));
        ok(LoadSm4KeyListener.class, l -> mpos.loadSm4Key(sm4, l));

        @SuppressWarnings("unchecked")
        Map<String, String> keys = (Map<String, String>) ok(QuerryKeyInfoListener.class, mpos::querryKeyInfo)[0];
        assertEquals(kcv(key(1)), keys.get("MASTER 1"));
        for (String k : new String[]{"MAC 1/0", "MAC 1/2", "MAC 1/4", "PIN 1/0", "PIN 1/3", "TRACK 1/0", "TRACK 1/5", "SESSION 1/0"}) {
            String[] p = k.split("[ /]");
            assertEquals(k, kcv(work(p[0], Integer.parseInt(p[1]), Integer.parseInt(p[2]))), keys.get(k));
        }
        assertEquals(ERR_NO_KEY, err(LoadMacKeyListener.class, l -> mpos.loadMacKey((byte) 9, mac, l)));
        assertEquals(ERR_PARAM, err(LoadMasterKeyListener.class, l -> mpos.loadMasterKey((byte) 2, new byte[5], l)));

        ok(LoadX509CrtListener.class, l -> mpos.loadX509Crt((byte) 7, CERT, l));
        assertEquals(ERR_PARAM, err(LoadX509CrtListener.class, l -> mpos.loadX509Crt((byte) 8, new byte[8], l)));
        assertTrue(mpos.loadX509Crt((byte) 7, CERT));
        assertFalse(mpos.loadX509Crt((byte) 8, new byte[8]));
    }

    @Test
    public void waitsForCardAndTakesPins() throws Exception {
        assertEquals(WaitCardType.IC_CARD, ok(WaitingCardListener.class,
                l -> mpos.waitingCard(WaitCardType.IC_CARD, "000000000100", "请插卡", 30, l))[0]);
        master(1);
        subKey("PIN", 1, 3);
        InputPinParameter in = new InputPinParameter();
        in.setMasterKeyIndex((byte) 1);
        in.setPinKeyIndex((byte) 3);
        in.setEncryptType(ENCTYPT_TYPE_ENUM.ENCRYPT_INTERNATION);
        in.setAmount("000000012345");
        in.setCardNO("6222021234567890");
        in.setTimeout(200);
        in.setMinPinLen(4);
        in.setMaxPinLen(12);
        byte[] block = (byte[]) ok(InputPinListener.class, l -> mpos.inputPin(in, l))[0];
        assertEquals("FF1C0101FF0406000000012345FF420103FF460101FF0501C8FF031036323232303231323334353637383930"
                + "FF770104FF78010CFF720101", ByteUtils.byte2hex(des(Cipher.DECRYPT_MODE, "ECB", work("PIN", 1, 3), block), 0, 56));
        in.setPinKeyIndex((byte) 9);
        assertEquals(ERR_NO_KEY, err(InputPinListener.class, l -> mpos.inputPin(in, l)));

        byte[] clear = (byte[]) ok(InputPinListener.class,
                l -> mpos.inputPinForHxSmart(30, 4, ENCTYPT_TYPE_ENUM.ENCRYPT_NATIONNAL, 6, l))[0];
        assertEquals("FF770104FF780106FF720100", hex(clear));

        ok(LoadX509CrtListener.class, l -> mpos.loadX509Crt((byte) 7, CERT, l));
        Object[] rsa = ok(RequestRSAPinListener.class, l -> mpos.requestRSAPin((byte) 7, "000000012345", "6222", 4, 6, l));
        assertEquals(64, rsa[1]);
        assertEquals("FF0406000000012345FF030436323232FF770104FF780106", hex(rsaDecrypt((byte[]) rsa[0])));
        assertEquals("FF0406000000000001FF030431323334FF770104FF780106",
                hex(rsaDecrypt(mpos.requestRSAPin((byte) 7, "000000000001", "1234", 4, 6))));
        assertEquals(ERR_NO_KEY, err(RequestRSAPinListener.class, l -> mpos.requestRSAPin((byte) 3, "000000000001", "1", 4, 6, l)));
    }

    @Test
    public void keepsAidsAndPublicKeys() throws Exception {
        ok(ClearAidsListener.class, mpos::clearAids);
        ok(ClearPubKeysListener.class, mpos::clearPubKey);
        ok(AddAidListener.class, l -> mpos.AddAid(AID_PARAMS, l));
        ok(PowerUpICCardListener.class, l -> mpos.powerUpICCard((byte) 0, l));
        assertEquals("6F0984" + "07" + AID + "9000", hex(apdu("00A4040007" + AID)));
        // qPBOC within the floor limit is approved offline only with a CA key of the AID's RID.
        assertFalse((Boolean) ok(QpbocStartListener.class, l -> mpos.qpbocStartTrade(qpboc("000000000100"), l))[0]);
        ok(AddPubKeyListener.class, l -> mpos.addPubKey(caKey(true), l));
        assertTrue((Boolean) ok(QpbocStartListener.class, l -> mpos.qpbocStartTrade(qpboc("000000000100"), l))[0]);
        assertEquals(ERR_PARAM, err(AddPubKeyListener.class, l -> mpos.addPubKey(caKey(false), l)));
        ok(ClearPubKeysListener.class, mpos::clearPubKey);
        assertFalse((Boolean) ok(QpbocStartListener.class, l -> mpos.qpbocStartTrade(qpboc("000000000100"), l))[0]);
        ok(ClearAidsListener.class, mpos::clearAids);
        assertEquals("6A82", hex(apdu("00A4040007" + AID)));
        assertEquals(ERR_PARAM, err(AddAidListener.class, l -> mpos.AddAid(hex("9F090200209F1B0400002710"), l)));
    }

    @Test
    public void pbocTradeGoesOnlineAndCompletes() throws Exception {
        emvSetup();
        setTrace("123");
        StartPBOCResult start = startPboc(trade("000000020000"));
        assertEquals(StartPBOCResultOption.ONLINE_REQUEST, start.getOption());
        Hashtable<String, BERTLV> dol = TlvUtils.parseTLV(start.getICCardData());
        assertEquals("000000020000", value(dol, "9F02"));
        assertEquals("261215", value(dol, "9A"));
        assertEquals("00", value(dol, "9C"));
        assertEquals(AID, value(dol, "84"));
        assertEquals("0020", value(dol, "9F09"));
        assertEquals("0000008000", value(dol, "95"));
        assertEquals("020000", value(dol, "9F34"));
        assertEquals("80", value(dol, "9F27"));
        assertEquals("00000123", value(dol, "9F41"));
        assertEquals(4, dol.get("9F37").getValueBytes().length);
        byte[] pin = des(Cipher.DECRYPT_MODE, "ECB", work("PIN", 0, 0), start.getPwdData());
        assertEquals("FF1C0101FF0406000000020000FF420100FF05013C", hex(Arrays.copyOf(pin, 21)));

        // 91's last two bytes ("00") stand over the caller's "05"; 71 holds no 86 command, 72 does.
        Object[] done = online("3035", "910A11223344556677883030" + "71039F1801" + "720586030102FF");
        assertEquals("onPBOCOnlineDataProcess", done[0]);
        OnlineDataProcessResult result = (OnlineDataProcessResult) done[1];
        assertEquals(OnlineDataProcessOption.APPROVE, result.getOnlineDataProcessOption());
        Hashtable<String, BERTLV> response = TlvUtils.parseTLV(result.getICCardData());
        assertEquals(AID, value(response, "4F"));
        assertEquals("5C00", value(response, "9B"));
        assertEquals("0000008020", value(response, "95"));
        assertEquals("40", value(response, "9F27"));
    }

    @Test
    public void pbocOutcomesStopAndCancel() throws Exception {
        emvSetup();
        assertEquals(StartPBOCResultOption.APPROVE, startPboc(trade("000000000100")).getOption());
        StartPBOCParam forced = trade("000000000100");
        forced.setForceOnline(true);
        assertEquals(StartPBOCResultOption.ONLINE_REQUEST, startPboc(forced).getOption());
        StartPBOCParam noChip = trade("000000000100");
        noChip.setForbidContactCard(true);
        noChip.setForbidContactlessCard(true);
        assertEquals(StartPBOCResultOption.IC_FALL_BACK, startPboc(noChip).getOption());

        startPboc(trade("000000020000"));
        assertEquals(OnlineDataProcessOption.DENIAL, ((OnlineDataProcessResult) online("3035", "8A023035")[1]).getOnlineDataProcessOption());
        startPboc(trade("000000020000"));
        assertEquals(OnlineDataProcessOption.APPROVE, ((OnlineDataProcessResult) online("3030", "8A023030")[1]).getOnlineDataProcessOption());
        startPboc(trade("000000020000"));
        assertEquals(OnlineDataProcessOption.IC_TRADE_FAILED, ((OnlineDataProcessResult) online("3030", "91023030")[1]).getOnlineDataProcessOption());

        startPboc(trade("000000020000"));
        assertEquals("onPBOCStopSuccess", ask(PBOCStopListener.class, mpos::PBOCStop)[0]);
        assertEquals(ERR_NO_DATA, online("3030", "8A023030")[1]);
        startPboc(trade("000000020000"));
        mpos.cancleTrade();
        assertEquals(ERR_NO_DATA, online("3030", "8A023030")[1]);

        ok(ClearPubKeysListener.class, mpos::clearPubKey);
        assertEquals(StartPBOCResultOption.DENIAL, startPboc(trade("000000000100")).getOption());
        ok(ClearAidsListener.class, mpos::clearAids);
        Object[] noAid = startPbocAnswer(trade("000000000100"));
        assertEquals("onError", noAid[0]);
        assertEquals(ERR_NO_DATA, noAid[1]);
    }

    @Test
    public void keepsQpbocOfflineRecords() throws Exception {
        emvSetup();
        setTrace("7");
        ok(DeleteAllOfflineFlowListener.class, mpos::deleteAllOffilineFlow);
        assertTrue((Boolean) ok(QpbocStartListener.class, l -> mpos.qpbocStartTrade(qpboc("000000000100"), l))[0]);
        assertFalse((Boolean) ok(QpbocStartListener.class, l -> mpos.qpbocStartTrade(qpboc("000000020000"), l))[0]);
        assertEquals(1, ok(GetOfflineFlowNumListener.class, mpos::getOfflineFlowNum)[0]);
        Hashtable<String, BERTLV> record = TlvUtils.parseTLV((byte[]) ok(ReadOfflineFlowListener.class, l -> mpos.readAOfflineFlow(0, l))[0]);
        assertEquals("000000000100", value(record, "9F02"));
        assertEquals("40", value(record, "9F27"));
        assertEquals("00000007", value(record, "9F41"));
        assertEquals(ERR_NO_DATA, err(ReadOfflineFlowListener.class, l -> mpos.readAOfflineFlow(1, l)));
        ok(DeleteOfflineFlowListener.class, l -> mpos.deleteAOfflineFlow(1, l));
        assertEquals(1, ok(GetOfflineFlowNumListener.class, mpos::getOfflineFlowNum)[0]);
        ok(DeleteOfflineFlowListener.class, l -> mpos.deleteAOfflineFlow(0, l));
        assertEquals(0, ok(GetOfflineFlowNumListener.class, mpos::getOfflineFlowNum)[0]);
        assertEquals(ERR_PARAM, err(DeleteOfflineFlowListener.class, l -> mpos.deleteAOfflineFlow(2, l)));
        ok(QpbocStartListener.class, l -> mpos.qpbocStartTrade(qpboc("000000000100"), l));
        ok(DeleteAllOfflineFlowListener.class, mpos::deleteAllOffilineFlow);
        assertEquals(0, ok(GetOfflineFlowNumListener.class, mpos::getOfflineFlowNum)[0]);
    }

    @Test
    public void readsTrackAndPan() throws Exception {
        master(0);
        master(1);
        subKey("TRACK", 0, 0);
        subKey("TRACK", 0, 1);
        subKey("TRACK", 1, 5);
        byte[] cipher = (byte[]) ok(GetTrackDataCipherListener.class, mpos::getTrackDataCipher)[0];
        assertEquals("FF1C0101FF440100FF060160FF1B0101", hex(des(Cipher.DECRYPT_MODE, "ECB", work("TRACK", 0, 0), cipher)));
        cipher = (byte[]) ok(GetTrackDataCipherListener.class, l -> mpos.getTrackDataCipher((byte) 1, (byte) 5, l))[0];
        assertEquals("FF1C0101FF440105FF460101FF060160FF1B010100000000",
                hex(des(Cipher.DECRYPT_MODE, "ECB", work("TRACK", 1, 5), cipher)));
        assertEquals("FF440101FF060160FF1B0101", hex((byte[]) ok(GetTrackDataPlainListener.class, mpos::getTrackDataPlain)[0]));
        assertEquals("FF1C0101FF1E0100FF440101", hex((byte[]) ok(GetPANListener.class, mpos::getPANPlain)[0]));
        cipher = (byte[]) ok(GetPANCipherListener.class, mpos::getPANCipher)[0];
        assertEquals("FF1C0100FF1E0100FF44010100000000", hex(des(Cipher.DECRYPT_MODE, "ECB", work("TRACK", 0, 1), cipher)));
        assertEquals(ERR_NO_KEY, err(GetTrackDataCipherListener.class, l -> mpos.getTrackDataCipher((byte) 1, (byte) 6, l)));
    }

    @Test
    public void ciphersAndMacsWithLoadedKeys() throws Exception {
        master(0);
        master(1);
        subKey("SESSION", 0, 0);
        subKey("SESSION", 1, 0);
        subKey("MAC", 0, 0);
        subKey("MAC", 1, 2);
        byte[] data = "6222021234".getBytes();
        byte[] cipher = (byte[]) ok(EnctyprDataByMposListener.class, l -> mpos.encrypeDataByMpos(l, data))[0];
        assertArrayEquals(des(Cipher.ENCRYPT_MODE, "ECB", work("SESSION", 0, 0), data), cipher);
        assertArrayEquals(Arrays.copyOf(data, 16), (byte[]) ok(DecryptDataByMposListener.class, l -> mpos.decrypeDataByMpos(l, cipher))[0]);
        byte[] cipher1 = (byte[]) ok(EnctyprDataByMposListener.class,
                l -> mpos.encrypeDataByMpos(data, (byte) 1, ENCTYPT_TYPE_ENUM.ENCRYPT_INTERNATION, l))[0];
        assertArrayEquals(des(Cipher.ENCRYPT_MODE, "ECB", work("SESSION", 1, 0), data), cipher1);
        assertArrayEquals(Arrays.copyOf(data, 16), (byte[]) ok(DecryptDataByMposListener.class,
                l -> mpos.decrypeDataByMpos(cipher1, (byte) 1, ENCTYPT_TYPE_ENUM.ENCRYPT_NATIONNAL, l))[0]);
        assertEquals(ERR_PARAM, err(DecryptDataByMposListener.class, l -> mpos.decrypeDataByMpos(l, data)));

        byte[] mac = (byte[]) ok(CalcMacListener.class, l -> mpos.calculateMac(data, l))[0];
        assertArrayEquals(cbcMac(work("MAC", 0, 0), data), mac);
        mac = (byte[]) ok(CalcMacListener.class, l -> mpos.calculateMac(data, ENCTYPT_TYPE_ENUM.ENCRYPT_INTERNATION, (byte) 2, (byte) 1, l))[0];
        assertArrayEquals(cbcMac(work("MAC", 1, 2), data), mac);
        assertEquals(ERR_NO_KEY, err(CalcMacListener.class, l -> mpos.calculateMac(data, ENCTYPT_TYPE_ENUM.ENCRYPT_INTERNATION, (byte) 3, (byte) 1, l)));
    }

    @Test
    public void updatesFirmwareInUpdateMode() throws Exception {
        File image = File.createTempFile("firmware", ".bin");
        image.deleteOnExit();
        FileOutputStream out = new FileOutputStream(image);
        out.write(new byte[2500]);
        out.close();
        Answer early = new Answer();
        mpos.updateFirmware(image.getPath(), early.as(DownloadCallback.class));
        assertEquals("onDownloadError", early.next()[0]);

        ok(EnterFirmwareUpdateModeListener.class, mpos::enterFirmwareUpdateMode);
        Answer update = new Answer();
        mpos.updateFirmware(image.getPath(), update.as(DownloadCallback.class));
        for (int sent : new int[]{1024, 2048, 2500}) {
            assertArrayEquals(new Object[]{"onDownloadProgress", sent, 2500}, update.next());
        }
        assertEquals("onDownloadComplete", update.next()[0]);
        Answer again = new Answer();
        mpos.updateFirmware(image.getPath(), again.as(DownloadCallback.class));
        assertEquals("onDownloadError", again.next()[0]);
    }

    @Test
    public void storesUserData() {
        ok(SetUserDataListener.class, l -> mpos.setUserData(0, "000001", l, 5));
        setTrace("000123");
        UserData stored = (UserData) ok(GetTaximeterDataListener.class, l -> mpos.getUserData(l, 5))[0];
        assertEquals("000001", stored.getBatchNo());
        assertEquals("000123", stored.getTraceNo());
        assertEquals("000123", ok(GetUserDataListener.class, l -> mpos.getUserData(0, l, 5))[0]);
        assertEquals(AUDIO_JACK, ok(GetUserDataListener.class, l -> mpos.getUserData(1, l, 5))[0]);
        UserData next = new UserData();
        next.setTraceNo("000124");
        ok(SetUserDataListener.class, l -> mpos.setUserData(next, l, 5));
        stored = (UserData) ok(GetTaximeterDataListener.class, l -> mpos.getUserData(l, 5))[0];
        assertEquals("000001", stored.getBatchNo());
        assertEquals("000124", stored.getTraceNo());
    }

    @Test
    public void exchangesApdusWithThePoweredCard() throws Exception {
        ok(ClearAidsListener.class, mpos::clearAids);
        ok(AddAidListener.class, l -> mpos.AddAid(AID_PARAMS, l));
        assertEquals(ERR_NO_DATA, err(SendAPDUListener.class, l -> mpos.sendAPDU((byte) 0, hex("00A4040005A000000333"), l)));
        assertEquals("3B00", hex((byte[]) ok(PowerUpICCardListener.class, l -> mpos.powerUpICCard((byte) 0, l))[0]));
        assertEquals("6F0984" + "07" + AID + "9000", hex(apdu("00A4040005A000000333")));
        assertEquals("6A82", hex(apdu("00A4040005A000000004")));
        assertEquals("6D00", hex(apdu("00B2010C00")));
        assertEquals("6700", hex(apdu("00A4040007A0")));
        ok(PowerDownICCardListener.class, l -> mpos.powerDownICCard((byte) 0, l));
        assertEquals(ERR_NO_DATA, err(SendAPDUListener.class, l -> mpos.sendAPDU((byte) 0, hex("00A4040005A000000333"), l)));
    }

    // ------------------------------------------------------------ helpers

    /** Records each answer given through a listener of any kind: {method name, arguments...}. */
    static final class Answer implements InvocationHandler {
        final BlockingQueue<Object[]> calls = new LinkedBlockingQueue<Object[]>();

        @Override
        public Object invoke(Object proxy, Method m, Object[] args) {
            if (m.getDeclaringClass() == Object.class) {
                return m.getName().equals("equals") ? proxy == args[0] : m.getName().equals("hashCode") ? 0 : "Answer";
            }
            List<Object> call = new ArrayList<Object>();
            call.add(m.getName());
            call.addAll(Arrays.asList(args == null ? new Object[0] : args));
            calls.add(call.toArray());
            return null;
        }

        <T> T as(Class<T> type) {
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this));
        }

        Object[] next() {
            try {
                Object[] call = calls.poll(5, TimeUnit.SECONDS);
                assertNotNull("no answer", call);
                return call;
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static <T> Object[] ask(Class<T> type, Consumer<T> call) {
        Answer answer = new Answer();
        call.accept(answer.as(type));
        return answer.next();
    }

    static <T> Object[] ok(Class<T> type, Consumer<T> call) {
        Object[] answer = ask(type, call);
        assertFalse(Arrays.toString(answer), "onError".equals(answer[0]));
        return Arrays.copyOfRange(answer, 1, answer.length);
    }

    static <T> int err(Class<T> type, Consumer<T> call) {
        Object[] answer = ask(type, call);
        assertEquals(Arrays.toString(answer), "onError", answer[0]);
        return (Integer) answer[1];
    }

    static AudioManager audio() {
        return (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
    }

    void master(int m) {
        ok(LoadMasterKeyListener.class, l -> mpos.loadMasterKey((byte) m, key(m), l));
    }

    /** Loads a sub key, sent enciphered under its master key, through the two-index forms. */
    void subKey(String kind, int m, int id) {
        byte[] k = enc(m, work(kind, m, id));
        if (kind.equals("MAC")) {
            ok(LoadMacKeyListener.class, l -> mpos.loadMacKey((byte) m, (byte) id, k, l));
        } else if (kind.equals("PIN")) {
            ok(LoadPinKeyListener.class, l -> mpos.loadPinKey((byte) m, (byte) id, k, l));
        } else if (kind.equals("TRACK")) {
            ok(LoadTrackKeyListener.class, l -> mpos.loadTrackKey((byte) m, (byte) id, k, l));
        } else {
            ok(LoadSessionKeyListener.class, l -> mpos.loadSessionKey((byte) m, k, l));
        }
    }

    void setTrace(String trace) {
        ok(SetUserDataListener.class, l -> mpos.setUserData(1, trace, l, 5));
    }

    void emvSetup() throws Exception {
        ok(ClearAidsListener.class, mpos::clearAids);
        ok(AddAidListener.class, l -> mpos.AddAid(AID_PARAMS, l));
        ok(ClearPubKeysListener.class, mpos::clearPubKey);
        ok(AddPubKeyListener.class, l -> mpos.addPubKey(caKey(true), l));
        master(0);
        subKey("PIN", 0, 0);
    }

    static StartPBOCParam trade(String amount) {
        StartPBOCParam p = new StartPBOCParam();
        p.setAuthorizedAmount(amount);
        p.setDate("261215");
        p.setTime("101500");
        p.setTransactionType((byte) 0);
        return p;
    }

    Object[] startPbocAnswer(StartPBOCParam p) {
        Answer process = new Answer();
        Answer start = new Answer();
        mpos.startPBOC(p, process.as(EMVProcessListener.class), start.as(PBOCStartListener.class));
        return start.next();
    }

    StartPBOCResult startPboc(StartPBOCParam p) {
        Object[] answer = startPbocAnswer(p);
        assertEquals(Arrays.toString(answer), "onPBOCStartSuccess", answer[0]);
        return (StartPBOCResult) answer[1];
    }

    Object[] online(String authRespCode, String onlineData) {
        PBOCOnlineData data = new PBOCOnlineData();
        data.setAuthRespCode(hex(authRespCode));
        data.setOnlineData(hex(onlineData));
        return ask(PBOCOnlineDataProcessListener.class, l -> mpos.onlineDataProcess(data, l));
    }

    static MPosQPBOCStartTradeParameter qpboc(String amount) {
        MPosQPBOCStartTradeParameter p = new MPosQPBOCStartTradeParameter();
        p.setAuthorizedAmount(amount);
        p.setDate("261215");
        return p;
    }

    byte[] apdu(String command) {
        return (byte[]) ok(SendAPDUListener.class, l -> mpos.sendAPDU((byte) 0, hex(command), l))[0];
    }

    /** CA key A000000333/01 as BER-TLV, with a right or wrong DF03 checksum. */
    static byte[] caKey(boolean rightChecksum) {
        String modulus = "C1C2C3C4C5C6C7C8C9CACBCCCDCECFD0";
        byte[] sha1;
        try {
            sha1 = MessageDigest.getInstance("SHA-1").digest(hex("A00000033301" + modulus + "03"));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        if (!rightChecksum) {
            sha1[0]++;
        }
        return hex("9F0605A0000003339F220101DF0210" + modulus + "DF040103DF0314" + hex(sha1));
    }

    static String value(Hashtable<String, BERTLV> tlvs, String tag) {
        assertNotNull(tag, tlvs.get(tag));
        return hex(tlvs.get(tag).getValueBytes());
    }

    static byte[] key(int seed) {
        byte[] k = new byte[16];
        for (int i = 0; i < k.length; i++) {
            k[i] = (byte) (seed * 37 + i * 11);
        }
        return k;
    }

    static byte[] work(String kind, int m, int id) {
        return key((kind + m + "/" + id).hashCode());
    }

    static byte[] enc(int m, byte[] workKey) {
        return des(Cipher.ENCRYPT_MODE, "ECB", key(m), workKey);
    }

    /** 3DES (K1 K2 K1) with zero padding; CBC with a zero IV. */
    static byte[] des(int mode, String chaining, byte[] key16, byte[] data) {
        try {
            byte[] k = Arrays.copyOf(key16, 24);
            System.arraycopy(key16, 0, k, 16, 8);
            Cipher c = Cipher.getInstance("DESede/" + chaining + "/NoPadding");
            if (chaining.equals("CBC")) {
                c.init(mode, new SecretKeySpec(k, "DESede"), new IvParameterSpec(new byte[8]));
            } else {
                c.init(mode, new SecretKeySpec(k, "DESede"));
            }
            return c.doFinal(Arrays.copyOf(data, (data.length + 7) / 8 * 8));
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static byte[] cbcMac(byte[] key, byte[] data) {
        byte[] chain = des(Cipher.ENCRYPT_MODE, "CBC", key, data);
        return Arrays.copyOfRange(chain, chain.length - 8, chain.length);
    }

    static String kcv(byte[] key) {
        return hex(Arrays.copyOf(des(Cipher.ENCRYPT_MODE, "ECB", key, new byte[8]), 3));
    }

    static byte[] rsaDecrypt(byte[] data) throws Exception {
        Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
        rsa.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(CERT_KEY)));
        return rsa.doFinal(data);
    }

    static byte[] hex(String s) {
        return ByteUtils.hex2byte(s);
    }

    static String hex(byte[] b) {
        return ByteUtils.byte2hex(b, 0, b.length);
    }
}
