/*
 * Runs LandiMPos jobs through its listener API as a calling app would. Each call gets a
 * dynamic-proxy listener, the test waits for the first callback, and its arguments are checked.
 * Setup gets the reader, reports a wired headset and opens the audio-jack device; teardown cancels
 * any trade and closes the reader, so every test starts connected. Answer, ask, ok and err turn
 * any listener interface into a queue of {method name, arguments} records: ok requires a callback
 * other than onError and err requires onError and returns its code. The key, xor and fold helpers
 * build the inputs and the cipher and MAC results the reader must give back.
 */
package com.landicorp.android.mpos.reader;

import static com.landicorp.mpos.reader.BasicReader.AUDIO_JACK;
import static com.landicorp.mpos.reader.BasicReader.ERR_NOT_CONNECTED;
import static com.landicorp.mpos.reader.BasicReader.ERR_NO_DATA;
import static com.landicorp.mpos.reader.BasicReader.ERR_NO_KEY;
import static com.landicorp.mpos.reader.BasicReader.ERR_OPEN;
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
import android.media.AudioManager;
import android.os.BatteryManager;
import android.os.Environment;

import com.landicorp.android.mpos.reader.model.ENCTYPT_TYPE_ENUM;
import com.landicorp.android.mpos.reader.model.InputPinParameter;
import com.landicorp.android.mpos.reader.model.OnlineDataProcessResult;
import com.landicorp.android.mpos.reader.model.OnlineDataProcessResult.OnlineDataProcessOption;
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
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.FutureTask;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.Consumer;

/** LandiMPos's jobs, run as a caller app runs them, against the stand-in reader. */
@RunWith(RobolectricTestRunner.class)
public class LandiMPosTest {

    /**
     * The audio-jack device that every test opens in setup; startSearchDev also reports this
     * identifier first.
     */
    static final DeviceInfo JACK = new DeviceInfo("Audio jack", AUDIO_JACK, DeviceInfo.DevType.AUDIOJACK);
    /**
     * The AID loaded into the reader by emvSetup; it comes back as tag 84 in the online request
     * data and as tag 4F in the completed trade.
     */
    static final String AID = "A0000003330101";
    /** 9F06 AID, 9F09 version, 9F1B floor limit 100.00. */
    static final byte[] AID_PARAMS = hex("9F0607" + AID + "9F09020020" + "9F1B0400002710");
    /** CA key A000000333/01: 9F06 RID, 9F22 index, DF02 modulus, DF04 exponent. */
    static final byte[] CA_KEY = hex("9F0605A0000003339F220101DF0210C1C2C3C4C5C6C7C8C9CACBCCCDCECFD0DF040103");

    /**
     * Set before each test from getInstance, and opened and closed around it.
     */
    private LandiMPos mpos;

    @Before
    public void openReader() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        mpos = LandiMPos.getInstance(RuntimeEnvironment.getApplication());
        // The headset is reported as plugged in before the audio-jack open below.
        audio().setWiredHeadsetOn(true);
        ok(OpenDeviceListener.class, l -> mpos.openDevice(CommunicationManagerBase.CommunicationMode.MODE_DUPLEX, JACK, l));
    }

    @After
    public void closeReader() {
        // A trade a test left open is cancelled first; closing must then still succeed, or the
        // test fails in teardown.
        mpos.cancleTrade();
        ok(CloseDeviceListener.class, mpos::closeDevice);
    }

    /** The short example: find the readers, open one, ask it, close it; an open broken off fails. */
    @Test
    public void findsOpensAndClosesReaders() throws Exception {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        // The Bluetooth adapter is switched on, with one bonded device named M35, so the search
        // has a second reader to report.
        shadowOf(adapter).setEnabled(true);
        BluetoothDevice m35 = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(m35).setName("M35");
        shadowOf(adapter).setBondedDevices(Collections.singleton(m35));

        Answer search = new Answer();
        // Every search result arrives as a callback whose argument at index 1 is the DeviceInfo;
        // index 0 is the method name Answer records.
        mpos.startSearchDev(search.as(CommunicationManagerBase.DeviceSearchListener.class), true, true, 60000);
        assertEquals(AUDIO_JACK, ((DeviceInfo) search.next()[1]).getIdentifier());
        final DeviceInfo found = (DeviceInfo) search.next()[1];
        assertEquals("M35", found.getName());
        mpos.stopSearchDev();
        // Stopping the search must end it with discoverComplete as the next callback.
        assertEquals("discoverComplete", search.next()[0]);

        ok(OpenDeviceListener.class, l -> mpos.openDevice(found, l));
        assertTrue(mpos.isConnected());
        // For the Bluetooth reader, the device info's clientSN is its MAC address.
        assertEquals("00:11:22:33:44:55", ((MPosDeviceInfo) ok(GetDeviceInfoListener.class, mpos::getDeviceInfo)[0]).clientSN);
        ok(CloseDeviceListener.class, mpos::closeDevice);
        assertFalse(mpos.isConnected());
        // After closing, jobs must fail with ERR_NOT_CONNECTED rather than hang or return data.
        assertEquals(ERR_NOT_CONNECTED, err(GetDateTimeListener.class, mpos::getDateTime));

        // The socket for this UUID is made to block on connect, so the next open cannot finish by
        // itself.
        shadowOf(m35.createRfcommSocketToServiceRecord(UUID.fromString("00001101-0000-1000-8000-00805F9B34FB")))
                .blockConnect();
        Answer open = new Answer();
        mpos.openDevice(found, open.as(OpenDeviceListener.class));
        // breakOpenProcess must end the blocked open, and the listener must then get ERR_OPEN.
        mpos.breakOpenProcess();
        assertEquals(ERR_OPEN, open.next()[1]);
        assertFalse(mpos.isConnected());
    }

    @Test
    public void readsReaderStatus() {
        assertNotNull(ok(GetDateTimeListener.class, mpos::getDateTime)[0]);
        shadowOf((BatteryManager) RuntimeEnvironment.getApplication().getSystemService(Context.BATTERY_SERVICE))
                .setIntProperty(BatteryManager.BATTERY_PROPERTY_CAPACITY, 50);
        assertEquals(50, ok(GetDeviceElectricityListener.class, mpos::getDeviceElectricity)[0]);
        assertEquals(DeviceInfo.DevType.AUDIOJACK, ok(GetDeviceCapabilityListener.class, mpos::getDeviceCapability)[0]);
    }

    @Test
    public void drivesScreenPrinterKeyboardAndQrCode() {
        // The output jobs pass as long as they report no error; their answers are not checked
        // further.
        ok(DisplayLinesListener.class, l -> mpos.displayLines(1, 2, "请刷卡", true, 10, l));
        ArrayList<MPosPrintLine> slip = new ArrayList<MPosPrintLine>(Arrays.asList(new MPosPrintLine("商户存根")));
        ok(PrintListener.class, l -> mpos.printSlip(1, slip, 30, l));
        ok(LoadQrCodePublicKeyListener.class, l -> mpos.loadQrcodePubKey(hex("30820122"), l));
        ok(CreateQrCodeImageListener.class, l -> mpos.craeteQrcodImage("pay:1", (byte) 30, l));
        // Nobody keys in or signs on the host.
        assertEquals(ERR_TIMEOUT, err(WaitForInputDataListener.class, l -> mpos.getInputString("金额", (byte) 1, l, 60)));
        assertEquals(ERR_TIMEOUT, err(GetDeviceKeyBoardListener.class,
                l -> mpos.waitingDeviceKeyBoard(Arrays.asList("确认", "取消"), l, 60)));
        assertEquals(ERR_TIMEOUT, err(GetSignImageListener.class, l -> mpos.getSignImage(hex("01"), (byte) 30, l)));
    }

    /** The one-index load forms send key id 0, the two-index forms their index; errors come back as they are. */
    @Test
    public void loadsKeysAndCertificates() {
        // The key seeds 1 to 8 follow the order of the names array below, so key(i + 1) is the
        // value expected under names[i].
        ok(LoadMasterKeyListener.class, l -> mpos.loadMasterKey((byte) 1, key(1), l));
        ok(LoadMacKeyListener.class, l -> mpos.loadMacKey((byte) 1, key(2), l));
        ok(LoadMacKeyListener.class, l -> mpos.loadMacKey((byte) 1, (byte) 2, key(3), l));
        ok(LoadPinKeyListener.class, l -> mpos.loadPinKey((byte) 1, key(4), l));
        ok(LoadPinKeyListener.class, l -> mpos.loadPinKey((byte) 1, (byte) 3, key(5), l));
        ok(LoadTrackKeyListener.class, l -> mpos.loadTrackKey((byte) 1, key(6), l));
        ok(LoadTrackKeyListener.class, l -> mpos.loadTrackKey((byte) 1, (byte) 5, key(7), l));
        ok(LoadSessionKeyListener.class, l -> mpos.loadSessionKey((byte) 1, key(8), l));
        // The SM4 key goes in with master 1 and key id 4, so it shows up as "MAC 1/4".
        LoadKeyParameter sm4 = new LoadKeyParameter();
        sm4.setMasterKeyIndex((byte) 1);
        sm4.setKeyID((byte) 4);
        sm4.setKeyType(SM4KeyTypeEnum.SM4_KEYTYPE_MAC);
        sm4.setKey(key(9));
        ok(LoadSm4KeyListener.class, l -> mpos.loadSm4Key(sm4, l));
        @SuppressWarnings("unchecked")
        Map<String, String> keys = (Map<String, String>) ok(QuerryKeyInfoListener.class, mpos::querryKeyInfo)[0];
        String[] names = {"MASTER 1", "MAC 1/0", "MAC 1/2", "PIN 1/0", "PIN 1/3", "TRACK 1/0", "TRACK 1/5", "SESSION 1/0", "MAC 1/4"};
        for (int i = 0; i < names.length; i++) {
            assertEquals(names[i], hex(key(i + 1)), keys.get(names[i]));
        }
        // Master key 9 was never loaded, so loading under it fails with ERR_NO_KEY.
        assertEquals(ERR_NO_KEY, err(LoadMacKeyListener.class, l -> mpos.loadMacKey((byte) 9, key(2), l)));

        // The certificate loads through the listener form and through the blocking form, which
        // returns a boolean; an empty certificate must give false.
        ok(LoadX509CrtListener.class, l -> mpos.loadX509Crt((byte) 7, hex("3082013C"), l));
        assertTrue(mpos.loadX509Crt((byte) 7, hex("3082013C")));
        assertFalse(mpos.loadX509Crt((byte) 8, new byte[0]));
    }

    @Test
    public void waitsForCardAndTakesPins() throws Exception {
        // The callback reports back the card type the caller waited for.
        assertEquals(WaitCardType.IC_CARD, ok(WaitingCardListener.class,
                l -> mpos.waitingCard(WaitCardType.IC_CARD, "000000000100", "请插卡", 30, l))[0]);
        // Master 1 with PIN key 3 serves the indexed request, and the one-index PIN key load
        // serves the request with no PIN key index.
        ok(LoadMasterKeyListener.class, l -> mpos.loadMasterKey((byte) 1, key(1), l));
        ok(LoadPinKeyListener.class, l -> mpos.loadPinKey((byte) 1, (byte) 3, key(2), l));
        ok(LoadPinKeyListener.class, l -> mpos.loadPinKey((byte) 1, key(3), l));
        InputPinParameter in = new InputPinParameter();
        in.setMasterKeyIndex((byte) 1);
        in.setPinKeyIndex((byte) 3);
        in.setEncryptType(ENCTYPT_TYPE_ENUM.ENCRYPT_INTERNATION);
        in.setAmount("000000012345");
        in.setCardNO("6222021234567890");
        in.setTimeout(200);
        in.setMinPinLen(4);
        in.setMaxPinLen(12);
        // The request as the reader got it: the amount as bytes, the timeout's low 8 bits (200 = C8).
        assertEquals("FF1C0101FF0406000000012345FF420103FF460101FF0501C8FF031036323232303231323334353637383930"
                + "FF770104FF78010CFF720101", hex((byte[]) ok(InputPinListener.class, l -> mpos.inputPin(in, l))[0]));
        // With no PIN key index set, the request carries index 0.
        in.setPinKeyIndex(null);
        assertTrue(hex((byte[]) ok(InputPinListener.class, l -> mpos.inputPin(in, l))[0]).contains("FF420100"));
        in.setMasterKeyIndex((byte) 9);
        // An unknown master key gives ERR_NO_KEY instead of a request.
        assertEquals(ERR_NO_KEY, err(InputPinListener.class, l -> mpos.inputPin(in, l)));

        // The PIN block is the reply's FF07; a timeout of 0 s leaves the reader no time.
        assertEquals("FF770104FF780106FF720100", hex((byte[]) ok(InputPinListener.class,
                l -> mpos.inputPinForHxSmart(30, 4, ENCTYPT_TYPE_ENUM.ENCRYPT_NATIONNAL, 6, l))[0]));
        // With a timeout of 0 the same call that succeeded at 30 must end in ERR_TIMEOUT.
        assertEquals(ERR_TIMEOUT, err(InputPinListener.class,
                l -> mpos.inputPinForHxSmart(0, 4, ENCTYPT_TYPE_ENUM.ENCRYPT_NATIONNAL, 6, l)));

        // The certificate at index 7 must be present before requestRSAPin can use it.
        ok(LoadX509CrtListener.class, l -> mpos.loadX509Crt((byte) 7, hex("3082013C"), l));
        // The PIN data comes back as the request's amount, card number, minimum and maximum length
        // joined by commas.
        assertEquals("000000012345,6222,4,6", new String((byte[]) ok(RequestRSAPinListener.class,
                l -> mpos.requestRSAPin((byte) 7, "000000012345", "6222", 4, 6, l))[0]));
        // two blocking requests at once each get their own PIN data
        FutureTask<byte[]> other = new FutureTask<byte[]>(
                () -> mpos.requestRSAPin((byte) 7, "000000000002", "5678", 4, 6));
        new Thread(other).start();
        assertEquals("000000000001,1234,4,6", new String(mpos.requestRSAPin((byte) 7, "000000000001", "1234", 4, 6)));
        assertEquals("000000000002,5678,4,6", new String(other.get()));
        // Certificate index 3 was never loaded, so the request fails with ERR_NO_KEY.
        assertEquals(ERR_NO_KEY, err(RequestRSAPinListener.class, l -> mpos.requestRSAPin((byte) 3, "000000000001", "1", 4, 6, l)));
    }

    /** A PBOC trade above the floor limit goes online; the online data's 91 decides the response code. */
    @Test
    public void pbocTradeGoesOnlineAndCompletes() {
        // emvSetup replaces whatever AIDs, CA keys and keys an earlier test left.
        emvSetup();
        Answer process = new Answer();
        Answer start = new Answer();
        // The process listener answers first and the start listener after it. 000000020000 is
        // 200.00 against the AID's 100.00 floor limit, so the trade asks to go online.
        mpos.startPBOC(trade("000000020000"), process.as(EMVProcessListener.class), start.as(PBOCStartListener.class));
        assertEquals("onEMVProcessSucc", process.next()[0]);
        Object[] started = start.next();
        // On failure the message shows the whole answer, including the error code.
        assertEquals(Arrays.toString(started), "onPBOCStartSuccess", started[0]);
        StartPBOCResult result = (StartPBOCResult) started[1];
        assertEquals(StartPBOCResultOption.ONLINE_REQUEST, result.getOption());
        // IC card data: the online DOL's tags LandiMPos asked for, in its order.
        assertEquals("9F270180" + "9A03261215" + "9C0100" + "9F0206000000020000" + "8407" + AID + "9F09020020",
                hex(result.getICCardData()));
        // PIN entry with PIN key 0, the trade's amount and timeout 60 (3C).
        assertEquals("FF1C0101FF0406000000020000FF420100FF05013C", hex(result.getPwdData()));

        // 91's last two bytes ("00") stand over the caller's "05"; 71 and 72 reach the reader.
        OnlineDataProcessResult done = online("3035", "910A11223344556677883030" + "71039F1801" + "720586030102FF");
        // The 10-byte 91 with the caller's "05" still ends in approval.
        assertEquals(OnlineDataProcessOption.APPROVE, done.getOnlineDataProcessOption());
        // The returned IC card data is parsed as TLV, and single tags are compared as hex.
        Hashtable<String, BERTLV> response = TlvUtils.parseTLV(done.getICCardData());
        assertEquals(AID, value(response, "4F"));
        assertEquals("1400", value(response, "9B"));
        assertEquals("40", value(response, "9F27"));
    }

    @Test
    public void pbocOutcomesStopAndErrors() {
        emvSetup();
        // 000000000100 is 1.00, under the floor limit, so the trade is approved offline.
        assertEquals(StartPBOCResultOption.APPROVE, startPboc(trade("000000000100")).getOption());
        StartPBOCParam forced = trade("000000000100");
        forced.setForceOnline(true);
        // forceOnline sends even a 1.00 trade online.
        assertEquals(StartPBOCResultOption.ONLINE_REQUEST, startPboc(forced).getOption());
        StartPBOCParam noChip = trade("000000000100");
        noChip.setForbidContactCard(true);
        noChip.setForbidContactlessCard(true);
        // With both contact and contactless forbidden, the trade falls back.
        assertEquals(StartPBOCResultOption.IC_FALL_BACK, startPboc(noChip).getOption());

        // Every online step needs a new trade first, since onlineDataProcess works on the trade
        // that startPBOC left pending.
        startPboc(trade("000000020000"));
        assertEquals(OnlineDataProcessOption.DENIAL, online("3035", "8A023035").getOnlineDataProcessOption());
        startPboc(trade("000000020000"));
        // Here the same online call ends in IC_TRADE_FAILED instead of approval.
        assertEquals(OnlineDataProcessOption.IC_TRADE_FAILED, online("3030", "91023030").getOnlineDataProcessOption());

        // A stopped or cancelled trade takes no online data: the error reaches the process listener.
        startPboc(trade("000000020000"));
        // ask is used because the stop success callback has its own name; ok would pass it too,
        // but would drop the name this check needs.
        assertEquals("onPBOCStopSuccess", ask(PBOCStopListener.class, mpos::PBOCStop)[0]);
        // After a stop, onlineDataProcess answers onError with ERR_NO_DATA; index 1 is the code.
        assertEquals(ERR_NO_DATA, onlineAnswer("3030", "8A023030")[1]);
        startPboc(trade("000000020000"));
        // cancleTrade must drop the pending trade just as PBOCStop does.
        mpos.cancleTrade();
        assertEquals(ERR_NO_DATA, onlineAnswer("3030", "8A023030")[1]);

        ok(ClearPubKeysListener.class, mpos::clearPubKey);
        // Without CA keys the same 1.00 trade is denied instead of approved.
        assertEquals(StartPBOCResultOption.DENIAL, startPboc(trade("000000000100")).getOption());
        // An error ends the chain at the start listener.
        ok(ClearAidsListener.class, mpos::clearAids);
        // With no AIDs the start listener gets onError with ERR_NO_DATA.
        assertEquals(ERR_NO_DATA, startPbocAnswer(trade("000000000100"))[1]);
    }

    @Test
    public void keepsQpbocOfflineRecords() {
        emvSetup();
        // The offline store is emptied first so the count below counts only this test's trade.
        ok(DeleteAllOfflineFlowListener.class, mpos::deleteAllOffilineFlow);
        // The QPBOC start returns true for 1.00, which is stored offline, and false for 200.00,
        // which is not.
        assertTrue((Boolean) ok(QpbocStartListener.class, l -> mpos.qpbocStartTrade(qpboc("000000000100"), l))[0]);
        assertFalse((Boolean) ok(QpbocStartListener.class, l -> mpos.qpbocStartTrade(qpboc("000000020000"), l))[0]);
        assertEquals(1, ok(GetOfflineFlowNumListener.class, mpos::getOfflineFlowNum)[0]);
        // Record 0 is the stored trade in TLV form; its 9F02 holds the amount.
        Hashtable<String, BERTLV> record = TlvUtils.parseTLV((byte[]) ok(ReadOfflineFlowListener.class, l -> mpos.readAOfflineFlow(0, l))[0]);
        assertEquals("000000000100", value(record, "9F02"));
        // Index 1 is past the single record, so it gives ERR_NO_DATA.
        assertEquals(ERR_NO_DATA, err(ReadOfflineFlowListener.class, l -> mpos.readAOfflineFlow(1, l)));
        ok(DeleteOfflineFlowListener.class, l -> mpos.deleteAOfflineFlow(0, l));
        assertEquals(0, ok(GetOfflineFlowNumListener.class, mpos::getOfflineFlowNum)[0]);
    }

    /** The fixed request settings of each form (key indexes, manufacturer code, timeout 96 = 60). */
    @Test
    public void readsTrackAndPan() {
        // Masters 0 and 1 and their track keys are loaded so that each request form finds its key.
        ok(LoadMasterKeyListener.class, l -> mpos.loadMasterKey((byte) 0, key(1), l));
        ok(LoadMasterKeyListener.class, l -> mpos.loadMasterKey((byte) 1, key(2), l));
        ok(LoadTrackKeyListener.class, l -> mpos.loadTrackKey((byte) 0, (byte) 0, key(3), l));
        ok(LoadTrackKeyListener.class, l -> mpos.loadTrackKey((byte) 0, (byte) 1, key(4), l));
        ok(LoadTrackKeyListener.class, l -> mpos.loadTrackKey((byte) 1, (byte) 5, key(5), l));
        assertEquals("FF1C0101FF440100FF060160FF1B0101", hex((byte[]) ok(GetTrackDataCipherListener.class, mpos::getTrackDataCipher)[0]));
        assertEquals("FF1C0101FF440105FF460101FF060160FF1B0101",
                hex((byte[]) ok(GetTrackDataCipherListener.class, l -> mpos.getTrackDataCipher((byte) 1, (byte) 5, l))[0]));
        assertEquals("FF440101FF060160FF1B0101", hex((byte[]) ok(GetTrackDataPlainListener.class, mpos::getTrackDataPlain)[0]));
        assertEquals("FF1C0101FF1E0100FF440101", hex((byte[]) ok(GetPANListener.class, mpos::getPANPlain)[0]));
        assertEquals("FF1C0100FF1E0100FF440101", hex((byte[]) ok(GetPANCipherListener.class, mpos::getPANCipher)[0]));
        // Track key 6 under master 1 was never loaded, so the request fails with ERR_NO_KEY.
        assertEquals(ERR_NO_KEY, err(GetTrackDataCipherListener.class, l -> mpos.getTrackDataCipher((byte) 1, (byte) 6, l)));
    }

    /** The short forms use master key 0 and MAC key 0; the stand-in XORs with the key it was told to use. */
    @Test
    public void ciphersAndMacsWithLoadedKeys() {
        // Master 0 holds session key key(3) and MAC key key(5); master 1 holds session key key(4)
        // and MAC key 2 as key(6).
        ok(LoadMasterKeyListener.class, l -> mpos.loadMasterKey((byte) 0, key(1), l));
        ok(LoadMasterKeyListener.class, l -> mpos.loadMasterKey((byte) 1, key(2), l));
        ok(LoadSessionKeyListener.class, l -> mpos.loadSessionKey((byte) 0, key(3), l));
        ok(LoadSessionKeyListener.class, l -> mpos.loadSessionKey((byte) 1, key(4), l));
        ok(LoadMacKeyListener.class, l -> mpos.loadMacKey((byte) 0, key(5), l));
        ok(LoadMacKeyListener.class, l -> mpos.loadMacKey((byte) 1, (byte) 2, key(6), l));
        byte[] data = "6222021234".getBytes();
        // The short form with the listener first encrypts with master 0's session key, so the
        // result must equal data XOR key(3).
        byte[] cipher = (byte[]) ok(EnctyprDataByMposListener.class, l -> mpos.encrypeDataByMpos(l, data))[0];
        assertArrayEquals(xor(key(3), data), cipher);
        // Decrypting is the same XOR, so it must give back the original bytes.
        assertArrayEquals(data, (byte[]) ok(DecryptDataByMposListener.class, l -> mpos.decrypeDataByMpos(l, cipher))[0]);
        // The form with master index 1 uses master 1's session key, key(4).
        byte[] cipher1 = (byte[]) ok(EnctyprDataByMposListener.class,
                l -> mpos.encrypeDataByMpos(data, (byte) 1, ENCTYPT_TYPE_ENUM.ENCRYPT_INTERNATION, l))[0];
        assertArrayEquals(xor(key(4), data), cipher1);
        // Decrypting under the other encryption type still returns the data, so the type does not
        // change which key is used.
        assertArrayEquals(data, (byte[]) ok(DecryptDataByMposListener.class,
                l -> mpos.decrypeDataByMpos(cipher1, (byte) 1, ENCTYPT_TYPE_ENUM.ENCRYPT_NATIONNAL, l))[0]);

        // The MAC is data XOR key(5) folded into 8 bytes; the 10 data bytes fold as byte 0 ^ 8,
        // byte 1 ^ 9, and bytes 2 to 7 unchanged.
        assertArrayEquals(fold(xor(key(5), data)), (byte[]) ok(CalcMacListener.class, l -> mpos.calculateMac(data, l))[0]);
        // The argument order is data, type, MAC key index, then master index, so this uses MAC key
        // 2 under master 1.
        assertArrayEquals(fold(xor(key(6), data)), (byte[]) ok(CalcMacListener.class,
                l -> mpos.calculateMac(data, ENCTYPT_TYPE_ENUM.ENCRYPT_INTERNATION, (byte) 2, (byte) 1, l))[0]);
        // MAC key 3 under master 1 was never loaded, so the call fails with ERR_NO_KEY.
        assertEquals(ERR_NO_KEY, err(CalcMacListener.class,
                l -> mpos.calculateMac(data, ENCTYPT_TYPE_ENUM.ENCRYPT_INTERNATION, (byte) 3, (byte) 1, l)));
    }

    @Test
    public void updatesFirmwareInUpdateMode() throws Exception {
        // The image is 2500 zero bytes in a temp file, deleted when the JVM exits.
        File image = File.createTempFile("firmware", ".bin");
        image.deleteOnExit();
        Files.write(image.toPath(), new byte[2500]);
        Answer early = new Answer();
        mpos.updateFirmware(image.getPath(), early.as(DownloadCallback.class));
        // An update before entering update mode must fail with onDownloadError.
        assertEquals("onDownloadError", early.next()[0]);
        ok(EnterFirmwareUpdateModeListener.class, mpos::enterFirmwareUpdateMode);
        Answer update = new Answer();
        mpos.updateFirmware(image.getPath(), update.as(DownloadCallback.class));
        // In update mode the whole image is reported in one progress callback of 2500 of 2500
        // bytes, followed by complete.
        assertArrayEquals(new Object[]{"onDownloadProgress", 2500, 2500}, update.next());
        assertEquals("onDownloadComplete", update.next()[0]);
    }

    /** Type 0 sets the batch number, type 1 the trace number; reading type 1 gives the serial number. */
    @Test
    public void storesUserData() {
        // The last argument of each user-data call is its timeout.
        ok(SetUserDataListener.class, l -> mpos.setUserData(0, "000001", l, 5));
        ok(SetUserDataListener.class, l -> mpos.setUserData(1, "000123", l, 5));
        UserData stored = (UserData) ok(GetTaximeterDataListener.class, l -> mpos.getUserData(l, 5))[0];
        assertEquals("000001", stored.getBatchNo());
        assertEquals("000123", stored.getTraceNo());
        assertEquals("000123", ok(GetUserDataListener.class, l -> mpos.getUserData(0, l, 5))[0]);
        // Reading type 1 returns the opened device's identifier, here the audio jack's.
        assertEquals(AUDIO_JACK, ok(GetUserDataListener.class, l -> mpos.getUserData(1, l, 5))[0]);
        UserData next = new UserData();
        next.setTraceNo("000124");
        // A UserData with only the trace number set changes what reading type 0 returns.
        ok(SetUserDataListener.class, l -> mpos.setUserData(next, l, 5));
        assertEquals("000124", ok(GetUserDataListener.class, l -> mpos.getUserData(0, l, 5))[0]);
    }

    @Test
    public void exchangesApdusWithThePoweredCard() {
        // Powering up slot 0 returns the card's reset answer as bytes.
        assertEquals("3B00", hex((byte[]) ok(PowerUpICCardListener.class, l -> mpos.powerUpICCard((byte) 0, l))[0]));
        // The reply is the command followed by 9000.
        assertEquals("00A4040005A0000003339000", hex((byte[]) ok(SendAPDUListener.class,
                l -> mpos.sendAPDU((byte) 0, hex("00A4040005A000000333"), l))[0]));
        ok(PowerDownICCardListener.class, l -> mpos.powerDownICCard((byte) 0, l));
        // After power down the same APDU fails with ERR_NO_DATA.
        assertEquals(ERR_NO_DATA, err(SendAPDUListener.class, l -> mpos.sendAPDU((byte) 0, hex("00A4040005A000000333"), l)));
    }

    // ------------------------------------------------------------ helpers

    /** Records each answer given through a listener of any kind: {method name, arguments...}. */
    static final class Answer implements InvocationHandler {
        /**
         * A blocking queue lets callbacks arrive on any thread while next waits on the test
         * thread.
         */
        final BlockingQueue<Object[]> calls = new LinkedBlockingQueue<Object[]>();

        @Override
        public Object invoke(Object proxy, Method m, Object[] args) {
            // Object methods are answered directly so the proxy can be compared, hashed and
            // printed without being recorded: equals is by identity, hashCode is 0 and toString is
            // "Answer".
            if (m.getDeclaringClass() == Object.class) {
                return m.getName().equals("equals") ? proxy == args[0] : m.getName().equals("hashCode") ? 0 : "Answer";
            }
            List<Object> call = new ArrayList<Object>();
            call.add(m.getName());
            // A call with no arguments arrives with null args and is recorded as its name alone.
            call.addAll(Arrays.asList(args == null ? new Object[0] : args));
            calls.add(call.toArray());
            return null;
        }

        <T> T as(Class<T> type) {
            // One handler can back several proxies, and all of them feed the same queue.
            return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, this));
        }

        Object[] next() {
            try {
                // The test waits up to 5 s for each callback and fails with "no answer" if none
                // comes.
                Object[] call = calls.poll(5, TimeUnit.SECONDS);
                assertNotNull("no answer", call);
                return call;
            } catch (InterruptedException e) {
                // An interrupt while waiting becomes a test failure and is not passed on.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Hands a new recording listener to the call and returns its first callback; any later
     * callbacks are ignored.
     */
    static <T> Object[] ask(Class<T> type, Consumer<T> call) {
        Answer answer = new Answer();
        call.accept(answer.as(type));
        return answer.next();
    }

    /**
     * Fails on onError and returns the callback's arguments without the method name, so index 0 is
     * the first argument.
     */
    static <T> Object[] ok(Class<T> type, Consumer<T> call) {
        Object[] answer = ask(type, call);
        assertFalse(Arrays.toString(answer), "onError".equals(answer[0]));
        return Arrays.copyOfRange(answer, 1, answer.length);
    }

    /**
     * Fails unless the first callback is onError, and returns its first argument as the error
     * code.
     */
    static <T> int err(Class<T> type, Consumer<T> call) {
        Object[] answer = ask(type, call);
        assertEquals(Arrays.toString(answer), "onError", answer[0]);
        return (Integer) answer[1];
    }

    static AudioManager audio() {
        return (AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
    }

    /** The AID and its CA key, master key 0 and its PIN key 0. */
    void emvSetup() {
        // Clearing before adding means the reader holds exactly this AID and this CA key.
        ok(ClearAidsListener.class, mpos::clearAids);
        ok(AddAidListener.class, l -> mpos.AddAid(AID_PARAMS, l));
        ok(ClearPubKeysListener.class, mpos::clearPubKey);
        ok(AddPubKeyListener.class, l -> mpos.addPubKey(CA_KEY, l));
        ok(LoadMasterKeyListener.class, l -> mpos.loadMasterKey((byte) 0, key(1), l));
        ok(LoadPinKeyListener.class, l -> mpos.loadPinKey((byte) 0, key(2), l));
    }

    /**
     * The date, time and transaction type are fixed; the date and type show up as tags 9A and 9C
     * in the IC data checked by the online test.
     */
    static StartPBOCParam trade(String amount) {
        StartPBOCParam p = new StartPBOCParam();
        p.setAuthorizedAmount(amount);
        p.setDate("261215");
        p.setTime("101500");
        p.setTransactionType((byte) 0);
        return p;
    }

    Object[] startPbocAnswer(StartPBOCParam p) {
        Answer start = new Answer();
        // The process listener's answer is thrown away; only the start answer is returned.
        mpos.startPBOC(p, new Answer().as(EMVProcessListener.class), start.as(PBOCStartListener.class));
        return start.next();
    }

    StartPBOCResult startPboc(StartPBOCParam p) {
        Object[] answer = startPbocAnswer(p);
        assertEquals(Arrays.toString(answer), "onPBOCStartSuccess", answer[0]);
        return (StartPBOCResult) answer[1];
    }

    /**
     * The response code and online data are given as hex and turned into bytes; the raw first
     * callback is returned so a caller can check for onError.
     */
    Object[] onlineAnswer(String authRespCode, String onlineData) {
        PBOCOnlineData data = new PBOCOnlineData();
        data.setAuthRespCode(hex(authRespCode));
        data.setOnlineData(hex(onlineData));
        return ask(PBOCOnlineDataProcessListener.class, l -> mpos.onlineDataProcess(data, l));
    }

    OnlineDataProcessResult online(String authRespCode, String onlineData) {
        Object[] answer = onlineAnswer(authRespCode, onlineData);
        assertEquals(Arrays.toString(answer), "onPBOCOnlineDataProcess", answer[0]);
        return (OnlineDataProcessResult) answer[1];
    }

    /**
     * Only the amount and the date are set for a QPBOC trade.
     */
    static MPosQPBOCStartTradeParameter qpboc(String amount) {
        MPosQPBOCStartTradeParameter p = new MPosQPBOCStartTradeParameter();
        p.setAuthorizedAmount(amount);
        p.setDate("261215");
        return p;
    }

    static String value(Hashtable<String, BERTLV> tlvs, String tag) {
        // A missing tag fails the test with the tag name as its message, instead of a
        // NullPointerException.
        assertNotNull(tag, tlvs.get(tag));
        return hex(tlvs.get(tag).getValueBytes());
    }

    /**
     * Byte i is seed × 37 + i × 11, kept to its low 8 bits; for seed 8 and i = 15 that is 461,
     * stored as 0xCD, so each seed gives its own 16 bytes.
     */
    static byte[] key(int seed) {
        byte[] k = new byte[16];
        for (int i = 0; i < k.length; i++) {
            k[i] = (byte) (seed * 37 + i * 11);
        }
        return k;
    }

    /** What the stand-in does for a cipher: each byte XOR the key's byte at that place. */
    static byte[] xor(byte[] key, byte[] data) {
        byte[] out = new byte[data.length];
        for (int i = 0; i < data.length; i++) {
            // The key repeats every 16 bytes, so data of up to 16 bytes uses only the key's first
            // data.length bytes.
            out[i] = (byte) (data[i] ^ key[i % key.length]);
        }
        return out;
    }

    /** ... and for a MAC: that folded into 8 bytes. */
    static byte[] fold(byte[] data) {
        byte[] mac = new byte[8];
        for (int i = 0; i < data.length; i++) {
            // Byte i is XORed into position i mod 8, and positions with no data stay 0.
            mac[i % 8] ^= data[i];
        }
        return mac;
    }

    static byte[] hex(String s) {
        // Turns a hex string into its bytes; the overload below turns bytes back into hex for
        // comparisons.
        return ByteUtils.hex2byte(s);
    }

    static String hex(byte[] b) {
        return ByteUtils.byte2hex(b, 0, b.length);
    }
}
