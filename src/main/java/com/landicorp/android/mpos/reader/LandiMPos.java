/*
 * Wraps one shared card-reader driver, BasicReader, behind a process-wide singleton that forwards
 * most calls unchanged and fills in fixed parameter values for key loading, track, MAC and PAN
 * requests. Results come back asynchronously through listener callbacks rather than return values.
 * The contact-chip trade in startPBOC is a chain of steps: online DOL setup, EMV trade start, EMV
 * process, PIN entry, then continue trade, each started from the previous step's success callback.
 * Any error ends that chain at the caller's pbocStartListener. onlineDataProcess follows the trade
 * with a response DOL setup and EMVComplete. The blocking overloads of requestRSAPin and
 * loadX509Crt wait on a CountDownLatch and pass their result back through an instance field.
 */
package com.landicorp.android.mpos.reader;

import android.content.Context;

import com.landicorp.android.mpos.reader.model.ENCTYPT_TYPE_ENUM;
import com.landicorp.android.mpos.reader.model.InputPinParameter;
import com.landicorp.android.mpos.reader.model.OnlineDataProcessResult;
import com.landicorp.android.mpos.reader.model.PBOCOnlineData;
import com.landicorp.android.mpos.reader.model.StartPBOCParam;
import com.landicorp.android.mpos.reader.model.StartPBOCResult;
import com.landicorp.android.mpos.reader.util.MposLibUtils;
import com.landicorp.liu.comm.api.DownloadCallback;
import com.landicorp.mpos.reader.AbstractPacket;
import com.landicorp.mpos.reader.BasicReader;
import com.landicorp.mpos.reader.BasicReaderListeners;
import com.landicorp.mpos.reader.model.CardHolderValidationStep;
import com.landicorp.mpos.reader.model.DOLType;
import com.landicorp.mpos.reader.model.LoadKeyParameter;
import com.landicorp.mpos.reader.model.MPocCalculateMacDataIn;
import com.landicorp.mpos.reader.model.MPosAID;
import com.landicorp.mpos.reader.model.MPosAddPublicKeyParameter;
import com.landicorp.mpos.reader.model.MPosCardHolderValidResult;
import com.landicorp.mpos.reader.model.MPosDeviceInfo;
import com.landicorp.mpos.reader.model.MPosEMVCompleteResult;
import com.landicorp.mpos.reader.model.MPosEMVContinueTradeResult;
import com.landicorp.mpos.reader.model.MPosEMVProcessResult;
import com.landicorp.mpos.reader.model.MPosEMVStartParameter;
import com.landicorp.mpos.reader.model.MPosInputPinDataIn;
import com.landicorp.mpos.reader.model.MPosPBOCOnlineData;
import com.landicorp.mpos.reader.model.MPosPrintLine;
import com.landicorp.mpos.reader.model.MPosQPBOCStartTradeParameter;
import com.landicorp.mpos.reader.model.MPosSelectApplicationResult;
import com.landicorp.mpos.reader.model.MPosTrackParameter;
import com.landicorp.mpos.reader.model.PANParameter;
import com.landicorp.mpos.reader.model.UserData;
import com.landicorp.mpos.util.BERTLV;
import com.landicorp.mpos.util.ByteUtils;
import com.landicorp.mpos.util.StringUtil;
import com.landicorp.mpos.util.TlvUtils;
import com.landicorp.robert.comm.api.CommunicationManagerBase;
import com.landicorp.robert.comm.api.DeviceInfo;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.CountDownLatch;

/**
 * Singleton facade over BasicReader. The constructor is private, so getInstance is the only way to
 * obtain an object.
 */
public class LandiMPos {
	protected long mCommandId;
	/**
	 * Context from the first successful getInstance call. Contexts passed to later calls are
	 * ignored because the stored instance is returned as is.
	 */
	private Context mContext;
	/**
	 * Set once by getInstance. If construction throws it stays null, so the next getInstance call
	 * tries again.
	 */
	private static LandiMPos instance;
	/**
	 * Shared driver obtained from BasicReader.getInstance() and initialised with the context in
	 * the constructor. Every public method delegates to it.
	 */
	protected BasicReader basicReader;

	/**
	 * init must run here, before any forwarding method is used. An exception thrown here is caught
	 * in getInstance.
	 */
	private LandiMPos(Context context) {
		this.mContext = context;
		basicReader = BasicReader.getInstance();
		basicReader.init(context);
	}

	/**
	 * Synchronized on the class so that two first calls racing each other build only one instance.
	 * The method returns null when construction throws, so callers must check the result before
	 * use.
	 */
	public synchronized static LandiMPos getInstance(Context context) {

		// Fast path: the existing instance is returned whatever context is passed.
		if (instance != null)
			return instance;

		try {
			instance = new LandiMPos(context);
		} catch (Exception e) {

			instance = null;
		}
		return instance;
	}

	/**
	 * Forwards the device search. Devices found are reported through dsl, and the flags select
	 * audio and/or Bluetooth detection within the given timeout.
	 */
	public void startSearchDev(
			CommunicationManagerBase.DeviceSearchListener dsl,
			boolean detectAudioDevice, boolean detectBluetoothDevice, long timeout) {
		basicReader.startSearchDev(dsl, detectAudioDevice, detectBluetoothDevice, timeout);
	}

	public void stopSearchDev() {
		basicReader.stopSearchDev();
	}

	/**
	 * openDevice
	 * 
	 * @param devInfo
	 *            the device which would be open
	 */
	public void openDevice(DeviceInfo devInfo, BasicReaderListeners.OpenDeviceListener listener) {
		basicReader.openDevice(devInfo, listener);
	}

	/**
	 * openDevice
	 * 
	 * @param communicationMode
	 *            the mothed for opening device
	 * @param devInfo
	 *            the device which would be open
	 */
	public void openDevice(CommunicationManagerBase.CommunicationMode communicationMode,
			DeviceInfo devInfo, BasicReaderListeners.OpenDeviceListener listener) {
		basicReader.openDevice(communicationMode, devInfo, listener);
	}

	/**
	 * breakOpenProcess
	 * 
	 */
	public void breakOpenProcess() {
		basicReader.breakOpenProcess();
	}

	/**
	 * closeDevice - cut off connection with reader
	 * 
	 */
	public void closeDevice(BasicReaderListeners.CloseDeviceListener listener) {
		basicReader.closeDevice(listener);
	}

	/**
	 * get date and time of reader
	 */
	public void getDateTime(BasicReaderListeners.GetDateTimeListener listener) {
		basicReader.getDateTime(listener);
	}

	/**
	 * 获取设备的能力
	 */
	protected void getDeviceCapability(BasicReaderListeners.GetDeviceCapabilityListener listener) {
		basicReader.getDeviceCapability(listener);
	}

	/**
	 * get Device Electricity
	 */
	public void getDeviceElectricity(BasicReaderListeners.GetDeviceElectricityListener listener) {
		basicReader.getDeviceElectricity(listener);
	}

	/**
	 * get device info
	 */
	public void getDeviceInfo(BasicReaderListeners.GetDeviceInfoListener listener) {
		// Passes the fixed second argument 13 to the driver. getUserData with type 1 calls the
		// same driver method with 0 instead.
		basicReader.getDeviceInfo(listener, (byte) 13);
	}

	/**
	 * IMpos should provide the communication status
	 * 
	 * @return true if communication is okay, false if not communication is not
	 *         okay
	 */
	public boolean isConnected() {
		return basicReader.isConnected();
	}

	/**
	 * Static call, so it needs no open device.
	 */
	protected String getLibVersion() {
		return BasicReader.getLibVersion();
	}

	/**
	 * displays text on the specified row and column
	 */
	public void displayLines(int row, int col, String text, boolean isClearScreen, int displayTimeout,
			BasicReaderListeners.DisplayLinesListener listener) {
		basicReader.displayLines(row, col, text, isClearScreen, displayTimeout, listener);
	}



	/**
	 * Exposed as printSlip but forwarded to the driver's print call with the same arguments in the
	 * same order.
	 */
	public void printSlip(int pageCount, ArrayList<MPosPrintLine> printData, int timeout,
			BasicReaderListeners.PrintListener listener) {
		basicReader.print(pageCount, printData, timeout, listener);
	}

	public void querryKeyInfo(BasicReaderListeners.QuerryKeyInfoListener listener) {
		basicReader.querryKeyInfo(listener);
	}

	/**
	 * The overload without a MAC key index always sends key ID 0. Calling the four-argument
	 * overload with macKeyIndex 0 builds the same parameter.
	 */
	public void loadMacKey(Byte masterKeyIndex, byte[] macKey,
			BasicReaderListeners.LoadMacKeyListener listener) {
		LoadKeyParameter keyParameter = new LoadKeyParameter();
		keyParameter.setMasterKeyIndex(masterKeyIndex);
		keyParameter.setKey(macKey);
		keyParameter.setKeyID((byte) 0);
		basicReader.loadMacKey(keyParameter, listener);
	}

	/**
	 * Same as the overload above, except the key ID comes from the caller. Passing null for either
	 * Byte index is only safe if LoadKeyParameter accepts null.
	 */
	public void loadMacKey(Byte masterKeyIndex, Byte macKeyIndex,
			byte[] macKey, BasicReaderListeners.LoadMacKeyListener listener) {
		LoadKeyParameter keyParameter = new LoadKeyParameter();
		keyParameter.setMasterKeyIndex(masterKeyIndex);
		keyParameter.setKey(macKey);
		keyParameter.setKeyID(macKeyIndex);
		basicReader.loadMacKey(keyParameter, listener);
	}

	/**
	 * PIN key loading with key ID fixed at 0. The overload below takes the index from the caller.
	 */
	public void loadPinKey(Byte masterKeyIndex, byte[] pinKey,
			BasicReaderListeners.LoadPinKeyListener listener) {
		LoadKeyParameter keyParameter = new LoadKeyParameter();
		keyParameter.setMasterKeyIndex(masterKeyIndex);
		keyParameter.setKey(pinKey);
		keyParameter.setKeyID((byte) 0);
		basicReader.loadPinKey(keyParameter, listener);
	}

	public void loadPinKey(Byte masterKeyIndex, Byte pinKeyIndex,
			byte[] pinKey, BasicReaderListeners.LoadPinKeyListener listener) {
		LoadKeyParameter keyParameter = new LoadKeyParameter();
		keyParameter.setMasterKeyIndex(masterKeyIndex);
		keyParameter.setKey(pinKey);
		keyParameter.setKeyID(pinKeyIndex);
		basicReader.loadPinKey(keyParameter, listener);
	}

	/**
	 * Track key loading with key ID fixed at 0. The overload below takes the index from the
	 * caller.
	 */
	public void loadTrackKey(Byte masterKeyIndex, byte[] trackKey,
			BasicReaderListeners.LoadTrackKeyListener listener) {
		LoadKeyParameter keyParameter = new LoadKeyParameter();
		keyParameter.setMasterKeyIndex(masterKeyIndex);
		keyParameter.setKey(trackKey);
		keyParameter.setKeyID((byte) 0);
		basicReader.loadTrackKey(keyParameter, listener);
	}

	public void loadTrackKey(Byte masterKeyIndex, Byte trackKeyIndex,
			byte[] trackKey, BasicReaderListeners.LoadTrackKeyListener listener) {
		LoadKeyParameter keyParameter = new LoadKeyParameter();
		keyParameter.setMasterKeyIndex(masterKeyIndex);
		keyParameter.setKey(trackKey);
		keyParameter.setKeyID(trackKeyIndex);
		basicReader.loadTrackKey(keyParameter, listener);
	}


	/**
	 * Session key loading has only this form, so the key ID is always 0.
	 */
	public void loadSessionKey(Byte masterKeyIndex, byte[] sessionKey,
			BasicReaderListeners.LoadSessionKeyListener listener) {
		LoadKeyParameter keyParameter = new LoadKeyParameter();
		keyParameter.setMasterKeyIndex(masterKeyIndex);
		keyParameter.setKey(sessionKey);
		keyParameter.setKeyID((byte) 0);
		basicReader.loadSessionKey(keyParameter, listener);
	}

	public void waitingCard(BasicReaderListeners.WaitCardType type, String amount,
			String displayData, int timout, BasicReaderListeners.WaitingCardListener listener) {
		basicReader.waitingCard(type, amount, displayData, timout, listener);
	}

	public void inputPin(InputPinParameter inputPinParameter,
			BasicReaderListeners.InputPinListener listener) {
		// Converts the public PIN parameter into the driver's form. A null PIN key index becomes
		// 0. The timeout is narrowed to a byte, so values above 127 wrap: 60 stays 60, but 300
		// becomes 44. The amount must be a hex string. inputPinParameter and its encrypt type are
		// dereferenced, so neither may be null.
		MPosInputPinDataIn mposInputPinParameter = MposLibUtils.createMPosInputPinDataIn((byte)1, null==inputPinParameter.getPinKeyIndex()?(byte)0:inputPinParameter.getPinKeyIndex().byteValue(), (byte)inputPinParameter.getTimeout(), StringUtil.hexStringToBytes(inputPinParameter.getAmount()), inputPinParameter.getCardNO());
		mposInputPinParameter.setMaxPinLen(inputPinParameter.getMaxPinLen());
		mposInputPinParameter.setMinPinLen(inputPinParameter.getMinPinLen());
		mposInputPinParameter.setMasterKeyIndex(inputPinParameter.getMasterKeyIndex());
		mposInputPinParameter.setEncryptType(inputPinParameter.getEncryptType().value());
		basicReader.inputPin(mposInputPinParameter, listener);
	}

	/**
	 * Skips the driver's inputPin and sends a raw packet built by mInstructionPacker. The timeout
	 * is given in seconds and turned into milliseconds, so 30 becomes 30000. The reply is parsed
	 * as BER-TLV from hex, and the value of tag FF07 is handed to onInputPinSucc.
	 */
	public void inputPinForHxSmart(int timeOut, int minPinLen, ENCTYPT_TYPE_ENUM encryptType, int maxPinLen, final BasicReaderListeners.InputPinListener listener) {
		try {
			AbstractPacket rqPacket = basicReader.mInstructionPacker
					.packetInputPinClearCmd(minPinLen, maxPinLen, encryptType.value().byteValue());
			basicReader.sendData(rqPacket.toBytes(), timeOut * 1000, new BasicReaderListeners.SendCommandListnener() {

				@Override
				public void onError(int errCode, String errDesc) {
					listener.onError(errCode, errDesc);
				}

				@Override
				public void onSendCommandSucc(String data) {
					// A null reply is reported as success with null PIN data, not as an error.
					if (data != null) {
						Hashtable<String, BERTLV> hashTlv = TlvUtils
								.parseTLV(ByteUtils.hex2byte(data));
						BERTLV pinBertlv = hashTlv.get("FF07");
						listener.onInputPinSucc(pinBertlv.getValueBytes());
					}else {
						listener.onInputPinSucc(null);
					}
				}
			});
		} catch (Exception e) {
			// Any exception while packing or sending is also reported as onInputPinSucc(null), so
			// callers must treat a null result as "no PIN data".
			listener.onInputPinSucc(null);
			e.printStackTrace();
		}

	}

	/**
	 * Parses the raw AID bytes with a fresh 4-byte array as version data. That array is all zeros
	 * because Java zero-fills new arrays.
	 */
	public void AddAid(byte[] aid, BasicReaderListeners.AddAidListener listener) {
		byte[] versionData = new byte[4];
		MPosAID aidModel = MposLibUtils.parseAid(versionData, aid);
		basicReader.AddAid(aidModel, listener);

	}

	/**
	 * Builds the public-key parameter the same way as AddAid, with a fresh zero-filled 4-byte
	 * version array.
	 */
	public void addPubKey(byte[] key, BasicReaderListeners.AddPubKeyListener listener) {
		byte[] versionbyte = new byte[4];
		MPosAddPublicKeyParameter keyParamter = MposLibUtils.parsePublicKey(versionbyte, key);
		basicReader.addPubKey(keyParamter, listener);

	}

	public void clearAids(BasicReaderListeners.ClearAidsListener listener) {
		basicReader.clearAids(listener);
	}

	public void clearPubKey(BasicReaderListeners.ClearPubKeysListener listener) {
		// Passes the fixed value 2 to the driver's clearPubKey.
		basicReader.clearPubKey((byte) 2, listener);
	}

	/**
	 * 启动PBOC过程
	 * 
	 * @param startPBOCParam
	 *            ：启动参数信息
	 * @param emvProcessListener
	 *            ：EMV流程过程数据回写listener
	 * @param pbocStartListener
	 *            ：最终交易结果回写监听
	 */
	public void startPBOC(StartPBOCParam startPBOCParam,
			BasicReaderListeners.EMVProcessListener emvProcessListener,
			PBOCStartListener pbocStartListener) {
		// Copies the caller's start parameters into the driver's form. This object is captured by
		// the later callbacks, which read the authorised amount from it for PIN entry.
		MPosEMVStartParameter emvStartPatamter = new MPosEMVStartParameter();
		emvStartPatamter.setAuthorizedAmount(startPBOCParam
				.getAuthorizedAmount());
		emvStartPatamter.setDate(startPBOCParam.getDate());
		emvStartPatamter.setForbidContactCard(startPBOCParam
				.isForbidContactCard());
		emvStartPatamter.setForbidContactlessCard(startPBOCParam
				.isForbidContactlessCard());
		emvStartPatamter.setForbidMagicCard(startPBOCParam.isForbidMagicCard());
		// forceOnline is copied only when set, so a null leaves the driver parameter's own
		// default.
		if (startPBOCParam.getForceOnline() != null) {
			emvStartPatamter.setForceOnline(startPBOCParam.getForceOnline());
		}
		emvStartPatamter.setOtherAmount(startPBOCParam.getOtherAmount());
		emvStartPatamter.setTime(startPBOCParam.getTime());
		emvStartPatamter.setTransactionType(startPBOCParam.getTransactionType());
		// Tags the card data must return in the online DOL, kept in this order. The response DOL
		// in onlineDataProcess repeats these 20 tags and adds four more.
		List<String> dolTag = new ArrayList<String>();
		// 启动pboc
		dolTag.add("9F26");
		dolTag.add("9F27");
		dolTag.add("9F10");
		dolTag.add("9F37");
		dolTag.add("9F36");
		dolTag.add("95");
		dolTag.add("9A");
		dolTag.add("9C");
		dolTag.add("9F02");
		dolTag.add("5F2A");
		dolTag.add("82");
		dolTag.add("9F1A");
		dolTag.add("9F03");
		dolTag.add("9F33");
		dolTag.add("9F34");
		dolTag.add("9F35");
		dolTag.add("9F1E");
		dolTag.add("84");
		dolTag.add("9F09");
		dolTag.add("9F41");
		// The DOL must be configured before the trade starts. startEMVTrade is therefore called
		// only from onConfigDolSucc, and a configuration error goes straight to pbocStartListener.
		basicReader.configDOL(DOLType.ONLINE_DOL, dolTag,
				new BasicReaderListeners.ConfigDolListener() {

					@Override
					public void onError(int errCode, String errDesc) {
						pbocStartListener.onError(errCode, errDesc);

					}

					@Override
					public void onConfigDolSucc() {
						// 设置通讯模组数据参数
						basicReader.startEMVTrade(emvStartPatamter,
								new BasicReaderListeners.StartEmvTradeListener() {

									@Override
									public void onError(int errCode,
											String errDesc) {
										pbocStartListener.onError(errCode, errDesc);

									}

									// The application selection result is not used. The chain
									// moves straight on to EMVProcess with a null first argument.
									@Override
									public void onStartEmvTradeSucc(
											MPosSelectApplicationResult selectResult) {
										// emv处理过程
										basicReader.EMVProcess(null,
												new BasicReaderListeners.EMVProcessListener() {

													@Override
													public void onError(
															int errCode,
															String errDesc) {
														pbocStartListener.onError(
																errCode,
																errDesc);

													}

													@Override
													public void onEMVProcessSucc(
															MPosEMVProcessResult result) {
														// emvProcessListener only sees the intermediate EMV
														// result. The final outcome always goes to
														// pbocStartListener.
														emvProcessListener
																.onEMVProcessSucc(result);
														// 用户输入PIN
														// PIN entry here uses fixed values: PIN key index 0
														// and timeout 60. The amount is the authorised
														// amount of this trade, and the card number is the
														// PAN from the EMV process result.
														MPosInputPinDataIn inputPinParameter = MposLibUtils.createMPosInputPinDataIn( (byte)1,(byte)0, (byte)60, StringUtil.hexStringToBytes(emvStartPatamter.getAuthorizedAmount()), result.getPan());
														basicReader
																.inputPin(
																		inputPinParameter,
																		new BasicReaderListeners.InputPinListener() {

																			@Override
																			public void onError(
																					int errCode,
																					String errDesc) {
																				pbocStartListener.onError(
																						errCode,
																						errDesc);

																			}

																			@Override
																			public void onInputPinSucc(
																					byte[] pwdData) {
																				// Reports to the kernel that cardholder verification
																				// is complete by online PIN, so the trade can
																				// continue. This local named result shadows the EMV
																				// process result of the enclosing callback. pwdData
																				// is kept by the closure for the final result.
																				MPosCardHolderValidResult result = new MPosCardHolderValidResult();
																				result.setStep(CardHolderValidationStep.COMPLETE);
																				result.setWay(MPosEMVProcessResult.CardHolderAuthentication.ONLINE_PIN_AUTH);
																				basicReader
																						.EMVContinueTrade(
																								result,
																								new BasicReaderListeners.EMVContinueTradeListener() {

																									@Override
																									public void onError(
																											int errCode,
																											String errDesc) {
																										pbocStartListener.onError(
																												errCode,
																												errDesc); 

																									}

																									@Override
																									public void onEMVContinueTradeSucc(
																											MPosEMVContinueTradeResult tradeResult) {
																										// Combines the PIN data from the PIN step with the
																										// DOL data returned by the continue-trade step.
																										StartPBOCResult startPBOCResult = new StartPBOCResult();
																										startPBOCResult
																												.setPwdData(pwdData);
																										startPBOCResult
																												.setICCardData(tradeResult
																														.getDol());
																										// Maps the four known continue-trade options one to
																										// one. Any other option leaves the result's option
																										// unset but still reports success.
																										if (tradeResult.getOption()
																												.compareTo(
																														MPosEMVContinueTradeResult.EMVContinueTradeOption.APPROVE) == 0) {
																											startPBOCResult
																													.setOption(StartPBOCResult.StartPBOCResultOption.APPROVE);

																										} else if (tradeResult
																												.getOption()
																												.compareTo(
																														MPosEMVContinueTradeResult.EMVContinueTradeOption.DENIAL) == 0) {
																											startPBOCResult
																													.setOption(StartPBOCResult.StartPBOCResultOption.DENIAL);
																										} else if (tradeResult
																												.getOption()
																												.compareTo(
																														MPosEMVContinueTradeResult.EMVContinueTradeOption.IC_FALL_BACK) == 0) {
																											startPBOCResult
																													.setOption(StartPBOCResult.StartPBOCResultOption.IC_FALL_BACK);
																										} else if (tradeResult
																												.getOption()
																												.compareTo(
																														MPosEMVContinueTradeResult.EMVContinueTradeOption.ONLINE_REQUEST) == 0) {
																											startPBOCResult
																													.setOption(StartPBOCResult.StartPBOCResultOption.ONLINE_REQUEST);
																										}
																										pbocStartListener.onPBOCStartSuccess(startPBOCResult);

																									}

																								});

																			}

																		});

													}
												});

									}

								});

					}
				});
	}

	/**
	 * 联机数据处理，包括增加认证响应数据、联机响应码、以及脚本信息
	 * 
	 * @param onlineData
	 *            ：联机请求结果参数
	 * @param listener
	 *            ：EMV流程回写监听
	 */
	public void onlineDataProcess(PBOCOnlineData onlineData,
			PBOCOnlineDataProcessListener listener) {
				// Copies the auth response code and raw online data into a fresh object that the
				// callbacks capture. mpocOnlineData collects what is finally sent to EMVComplete.
				final MPosPBOCOnlineData mpocOnlineData = new MPosPBOCOnlineData();
				final PBOCOnlineData finalOnlineData = new PBOCOnlineData();
				finalOnlineData.setAuthRespCode(onlineData.getAuthRespCode());
				finalOnlineData.setOnlineData(onlineData.getOnlineData());
		
				// Response DOL: the 20 tags of the online DOL in the same order, plus 4F, 9B, 50
				// and 5F34, for 24 in total. EMVComplete runs only after this configuration
				// succeeds.
				List<String> dolTag = new ArrayList<String>();
				dolTag.add("9F26");
				dolTag.add("9F27");
				dolTag.add("9F10");
				dolTag.add("9F37");
				dolTag.add("9F36");
				dolTag.add("95");
				dolTag.add("9A");
				dolTag.add("9C");
				dolTag.add("9F02");
				dolTag.add("5F2A");
				dolTag.add("82");
				dolTag.add("9F1A");
				dolTag.add("9F03");
				dolTag.add("9F33");
				dolTag.add("9F34");
				dolTag.add("9F35");
				dolTag.add("9F1E");
				dolTag.add("84");
				dolTag.add("9F09");
				dolTag.add("9F41");
				dolTag.add("4F");
				dolTag.add("9B");
				dolTag.add("50");
				dolTag.add("5F34");
				basicReader.configDOL(DOLType.RESPONSE_DOL, dolTag,
						new BasicReaderListeners.ConfigDolListener() {
		
							@Override
							public void onError(int errCode, String errDesc) {
							}
		
							@Override
							public void onConfigDolSucc() {
								// The issuer's online data is parsed as BER-TLV. When tag 91 is
								// present, its whole value is sent as issuer authentication and
								// its last two bytes become the response code. For a 10-byte
								// value, the bytes at index 8 and 9 are copied. The value must be
								// at least 2 bytes long, or System.arraycopy throws.
								byte[] bytes = finalOnlineData.getOnlineData();
								Hashtable<String, BERTLV> tlvs = TlvUtils.parseTLV(bytes);
								BERTLV t = tlvs.get("91");
								if (t != null) {
									byte[] issuerAuth = t.getValueBytes();
									mpocOnlineData.setIssuerAuthentication(issuerAuth);
									byte[] respCode = new byte[2];
									System.arraycopy(issuerAuth, issuerAuth.length - 2,
											respCode, 0, 2);
									mpocOnlineData.setAuthorizationRespCode(respCode);
								} else {
									// Without tag 91, the response code supplied by the caller is
									// used instead.
									mpocOnlineData.setAuthorizationRespCode(finalOnlineData.getAuthRespCode());
								}
								// Issuer script tags 71 and 72 are forwarded only when they are
								// present in the online data.
								t = tlvs.get("71");
								if (t != null) {
									mpocOnlineData.setScript71(t.getValueBytes());
								}
								t = tlvs.get("72");
								if (t != null) {
									mpocOnlineData.setScript72(t.getValueBytes());
								}
								// 联机结果回写
								basicReader.EMVComplete(mpocOnlineData,
										new BasicReaderListeners.EMVCompleteListener() {
		
											@Override
											public void onError(int errCode, String errDesc) {
												// listener may be null. Errors and results are then
												// dropped silently.
												if(null !=listener){
													listener
															.onError(
																	errCode,
																	errDesc);
												}
		
											}
		
											@Override
											public void onEMVCompleteSucc(
													MPosEMVCompleteResult completeResult) {
												OnlineDataProcessResult onlineResult = new OnlineDataProcessResult();
												onlineResult.setICCardData(completeResult
														.getResponDOL());
												// Maps the three known AC results one to one. Any
												// other AC leaves the option unset but still
												// delivers the result.
												if (completeResult.getAc().compareTo(
														MPosEMVCompleteResult.AC.AC_APPROVE) == 0) {
													onlineResult.setOnlineDataProcessOption(OnlineDataProcessResult.OnlineDataProcessOption.APPROVE);
		
												} else if (completeResult.getAc().compareTo(
														MPosEMVCompleteResult.AC.AC_DENIAL) == 0) {
													onlineResult.setOnlineDataProcessOption(OnlineDataProcessResult.OnlineDataProcessOption.DENIAL);
												} else if (completeResult.getAc().compareTo(
														MPosEMVCompleteResult.AC.IC_TRADE_FAILED) == 0) {
													onlineResult.setOnlineDataProcessOption(OnlineDataProcessResult.OnlineDataProcessOption.IC_TRADE_FAILED);
												}
												if(null !=listener){
													listener.onPBOCOnlineDataProcess(onlineResult);
												}
		
											}
		
										});
		
							}
						});

	}

	/**
	 * 强制终止EMV流程
	 * 
	 * @param listener
	 *            ：停止交易回写监听
	 */
	public void PBOCStop(PBOCStopListener listener) {
		// Turns the driver's stop callbacks into the caller's PBOCStopListener callbacks, keeping
		// the same error code and description.
		basicReader.EMVStop(new BasicReaderListeners.EMVStopListener() {

			@Override
			public void onError(int errCode, String errDesc) {
				listener.onError(errCode, errDesc);

			}

			@Override
			public void onEMVStopSucc() {
				listener.onPBOCStopSuccess();

			}
		});
	}

	/**
	 * 启动QPBOC过程
	 * 
	 * @param qpbocTradeData
	 *            ：pboc启动所需要的参数
	 * @param listenr
	 *            ：启动结果回写监听
	 */
	public void qpbocStartTrade(MPosQPBOCStartTradeParameter qpbocTradeData,
			BasicReaderListeners.QpbocStartListener listenr) {
		// Forwarded unchanged. The caller builds the driver's QPBOC parameter directly.
		basicReader.qpbocStartTrade(qpbocTradeData, listenr);
	}

	/**
	 * 读取离线A交易流水
	 * 
	 * @param index
	 *            : 离线A交易流水存储的索引
	 * @param listener
	 *            : 离线A交易流水读取回写监听
	 */
	public void readAOfflineFlow(int index, BasicReaderListeners.ReadOfflineFlowListener listener) {
		// Forwards the index unchanged to the driver.
		basicReader.readAOfflineFlow(index, listener);
	}

	/**
	 * 删除离线流水
	 * 
	 * @param flag
	 *            ：删除A交易离线流水还是B交易离线流水
	 * @param listener
	 *            ：离线流水删除回写监听
	 */
	public void deleteAOfflineFlow(int flag,
			BasicReaderListeners.DeleteOfflineFlowListener listener) {
		// flag is forwarded unchanged. Its meaning is defined by the driver.
		basicReader.deleteAOfflineFlow(flag, listener);
	}

	/**
	 * 获取A交易离线流水总条数
	 * 
	 * @param listener
	 *            ：A交易离线流数据回写
	 */
	public void getOfflineFlowNum(BasicReaderListeners.GetOfflineFlowNumListener listener) {
		basicReader.getOfflineFlowNum(listener);
	}

	/**
	 * 清除所有离线流水(包括A交易离线流水和B交易离线流水)
	 * 
	 * @param listener
	 *            ： A交易离线流数据回写
	 */
	public void deleteAllOffilineFlow(BasicReaderListeners.DeleteAllOfflineFlowListener listener) {
		basicReader.deleteAllOffilineFlow(listener);
	}

	/**
	 * 获取加密的磁道
	 * 
	 * @param listener
	 *            ：加密磁道数据回写监听
	 */
	public void getTrackDataCipher(BasicReaderListeners.GetTrackDataCipherListener listener) {
		// Default form: track key index 0, with fixed values 1 for PAN cache, 96 for timeout and 1
		// for manufacturer code. No master key index is set.
		MPosTrackParameter trackParameter = new MPosTrackParameter();
		trackParameter.setPanCache((byte) 1);
		trackParameter.setTimeout((byte) 96);
		trackParameter.setTrackKeyIndex((byte) 0);
		trackParameter.setManufacturerCode((byte) 1);
		basicReader.getTrackDataCipher(trackParameter, listener);
	}
	/**
	 * 获取加密的磁道
	 * 
	 * @param listener
	 *            ：加密磁道数据回写监听
	 */
	public void getTrackDataCipher(Byte masterKeyIndex,Byte trackKeyIndex, BasicReaderListeners.GetTrackDataCipherListener listener) {
		// Same fixed values as the overload above, but the track and master key indexes come from
		// the caller.
		MPosTrackParameter trackParameter = new MPosTrackParameter();
		trackParameter.setPanCache((byte) 1);
		trackParameter.setTimeout((byte) 96);
		trackParameter.setTrackKeyIndex(trackKeyIndex);
		trackParameter.setManufacturerCode((byte) 1);
		trackParameter.setMasterKeyIndex(masterKeyIndex);
		basicReader.getTrackDataCipher(trackParameter, listener);
	}

	/**
	 * 数据加密服务
	 * 
	 * @param listener
	 *            ：加密的数据回写监听
	 */
	public void encrypeDataByMpos(BasicReaderListeners.EnctyprDataByMposListener listener, byte[] data) {
		// Passes null for both master key index and encrypt type, leaving their handling to the
		// driver.
		basicReader.encrypeDataByMpos(listener, data,null,null);
	}
	/**
	 * Synchronized on this instance, so it cannot run at the same time as any other synchronized
	 * method, including the blocking requestRSAPin and loadX509Crt.
	 */
	public  synchronized void decrypeDataByMpos(BasicReaderListeners.DecryptDataByMposListener listener, byte[] data) {
		basicReader.decrypeDataByMpos(listener, data,null,null);
	}
	public void encrypeDataByMpos(byte[] data,Byte masterKeyIndex,ENCTYPT_TYPE_ENUM encryptType,BasicReaderListeners.EnctyprDataByMposListener listener){
		// encryptType is dereferenced for its value, so it must not be null.
		basicReader.encrypeDataByMpos(listener,data,masterKeyIndex,encryptType.value());
	}
	public  synchronized void decrypeDataByMpos(byte[] data,Byte masterKeyIndex,ENCTYPT_TYPE_ENUM encryptType,BasicReaderListeners.DecryptDataByMposListener listener){
		basicReader.decrypeDataByMpos(listener,data,masterKeyIndex,encryptType.value());
	}


	/**
	 * 获取明文磁道
	 * 
	 * @param listener
	 *            ：明文磁道数据回写监听
	 */
	public void getTrackDataPlain(BasicReaderListeners.GetTrackDataPlainListener listener) {
		// Uses track key index 1, while the cipher form defaults to 0. No manufacturer code or
		// master key index is set.
		MPosTrackParameter trackParameter = new MPosTrackParameter();
		trackParameter.setPanCache((byte) 1);
		trackParameter.setTimeout((byte) 96);
		trackParameter.setTrackKeyIndex((byte) 1);
		basicReader.getTrackDataPlain(trackParameter, listener);
	}

	/**
	 * 计算MAC
	 * 
	 * @param macSourceData
	 *            ：用户输入用于计算MAC的数据
	 * @param listener
	 *            ：MAC回写监听
	 */
	public void calculateMac(byte[] macSourceData, BasicReaderListeners.CalcMacListener listener) {
		// Default form: MAC key index 0 and manufacturer code 1. The master key index and key type
		// are left unset.
		MPocCalculateMacDataIn macParameter = new MPocCalculateMacDataIn();
		macParameter.setMacKeyIndex((byte) 0);
		macParameter.setMacDataIn(macSourceData);
		macParameter.setManufacturerCode((byte) 1);
		basicReader.calculateMac(macParameter, listener);
	}

	/**
	 * Same as above, but the MAC key index, master key index and key type come from the caller.
	 * encryptType must not be null.
	 */
	public void calculateMac(byte[] macSourceData, ENCTYPT_TYPE_ENUM encryptType, Byte macKeyIndex, Byte masterKeyIndex, BasicReaderListeners.CalcMacListener listener) {

		MPocCalculateMacDataIn macParameter = new MPocCalculateMacDataIn();
		macParameter.setMacKeyIndex(macKeyIndex);
		macParameter.setMacDataIn(macSourceData);
		macParameter.setMasterKeyIndex(masterKeyIndex);
		macParameter.setManufacturerCode((byte) 1);
		macParameter.setKeyType(encryptType.value());
		basicReader.calculateMac(macParameter, listener);
	}

	/**
	 * 获取PAN信息--明文
	 * 
	 * @param listener
	 */
	public void getPANPlain(BasicReaderListeners.GetPANListener listener) {
		// Fixed values: manufacturer code 1, force-swipe 0, data key index 1.
		PANParameter p = new PANParameter();
		p.setManufacturerCode((byte) 1);
		p.setForceSwipe((byte) 0);
		p.setDataKeyIndex((byte) 1);
		basicReader.getPANPlain(p, listener);
	}

	/**
	 * 获取PAN信息--密文
	 * 
	 * @param listener
	 */
	public void getPANCipher(BasicReaderListeners.GetPANCipherListener listener) {
		PANParameter p = new PANParameter();
		p.setManufacturerCode((byte) 1);
		p.setForceSwipe((byte) 0);
		p.setDataKeyIndex((byte) 1);
		// This second call replaces the manufacturer code set above, so 0 is what the driver
		// receives.
		p.setManufacturerCode((byte) 0);
		basicReader.getPANCipher(p, listener);
	}

	/**
	 * LandiMPos.enterFirmwareUpdate
	 */
	public void enterFirmwareUpdateMode(
			BasicReaderListeners.EnterFirmwareUpdateModeListener listener) {
		basicReader.enterFirmwareUpdateMode(listener);
	}

	/**
	 * LandiMPos.firmwardUpdate
	 * 
	 * @param filePath
	 * @param cb
	 */
	public void updateFirmware(String filePath, DownloadCallback cb) {
		basicReader.updateFirmware(filePath, cb);
	}

	/**
	 * type 0 fills the batch number, type 1 the trace number, and any other type sends an empty
	 * UserData. Any exception is caught and dropped, in which case the listener gets no callback.
	 */
	public void setUserData(int type, String userData,
			BasicReaderListeners.SetUserDataListener listener, int timeout) {
		try {
			UserData data = new UserData();
			if (type == 0) {
				data.setBatchNo(userData);
			} else if (type == 1) {
				data.setTraceNo(userData);
			}
			basicReader.setTraceNO(data, listener, timeout);
		} catch (Exception e) {
		}
	}
	/**
	 * Sends a caller-built UserData through the same driver call. Exceptions are dropped in the
	 * same way as in the overload above.
	 */
	public void setUserData(UserData userData,BasicReaderListeners.SetUserDataListener listener, int timeout){

		try {
			basicReader.setTraceNO(userData, listener, timeout);
		} catch (Exception e) {
		}
	}
	/**
	 * Reads the data through the driver's taximeter call. A wrapper listener passes each callback
	 * on to the caller's listener unchanged.
	 */
	public void getUserData(BasicReaderListeners.GetTaximeterDataListener listener, int timeout) {
		basicReader.getTaximeterData(new BasicReaderListeners.GetTaximeterDataListener() {
			
			@Override
			public void onError(int errCode, String errDesc) {
				listener.onError(errCode, errDesc);
			}
			
			@Override
			public void onGetTaximeterDataSucc(UserData data) {
				listener.onGetTaximeterDataSucc(data);
			}
		}, timeout);
	}

	public void getUserData(int type, BasicReaderListeners.GetUserDataListener listener, int timeout) {
		// Type 1 answers with the device's clientSN, read through getDeviceInfo with second
		// argument 0. All other types are read from the driver with getTraceNO.
		if (type == 1) {// 交易流水号 流水号以设备的sn号代替
			basicReader.getDeviceInfo(new BasicReaderListeners.GetDeviceInfoListener() {

				@Override
				public void onError(int errCode, String errDesc) {
				}

				@Override
				public void onGetDeviceInfoSucc(MPosDeviceInfo deviceInfo) {
					listener.onGetUserDataSucc(deviceInfo.clientSN);
				}
			}, (byte) 0);
		} else {
			basicReader.getTraceNO(type, listener, timeout);
		}
	}

	public void sendAPDU(byte cardType, byte[] apdu,
			BasicReaderListeners.SendAPDUListener listener) {
		basicReader.sendAPDU(cardType, apdu, listener);
	}

	public void powerUpICCard(byte cardType, BasicReaderListeners.PowerUpICCardListener listener) {
		basicReader.powerUpICCard(cardType, listener);
	}

	public void powerDownICCard(byte cardType, BasicReaderListeners.PowerDownICCardListener listener) {
		basicReader.powerDownICCard(cardType, listener);
	}

	public void loadMasterKey(Byte masterKeyIndex, byte[] masterKeyData,
							  BasicReaderListeners.LoadMasterKeyListener listener) {
		basicReader.loadMasterKey(masterKeyIndex, masterKeyData, listener);
	}
	 public  synchronized void waitingDeviceKeyBoard(List<String> des,BasicReaderListeners.GetDeviceKeyBoardListener listener,int timeout){
	    	// Synchronized on this instance. The driver call gets an empty first argument, des
	    	// unchanged, and the caller's timeout.
	    	basicReader.waitingDeviceKeyBoard("", des, listener, timeout);
	    }
	 
	 public synchronized void getInputString(String displayMsg, byte inputType,BasicReaderListeners.WaitForInputDataListener listener,int timeout){
		 // Passes the fixed values 3 and 1 before the caller's inputType. The timeout is forwarded
		 // unchanged.
		 basicReader.waitForInputData(displayMsg, (byte)3, (byte)1, inputType, timeout, listener);
	 }
	 public void cancleTrade(){
		 // Forwarded to the driver's cancelExchange.
		 basicReader.cancelExchange();
	 }
	 
	 public void loadQrcodePubKey(byte[] publicKey,BasicReaderListeners.LoadQrCodePublicKeyListener listener){
			 basicReader.loadQrcodePubKey(publicKey, listener);
	 }
	 public void craeteQrcodImage(String imageData,byte timeOut,BasicReaderListeners.CreateQrCodeImageListener listener){ 
		 basicReader.craeteQrcodImage(imageData, timeOut, listener);
	 }
	 
	 public synchronized  void getSignImage(byte[] code,byte timeOut,BasicReaderListeners.GetSignImageListener listener){
		 basicReader.getSignImage(code, timeOut, listener);
	 }
	 
	 public void requestRSAPin(byte certId,String amount,String cardno,int minPinLen,int maxPinLen,BasicReaderListeners.RequestRSAPinListener listener){
		 basicReader.requestRSAPin(certId, amount, cardno, minPinLen, maxPinLen	, listener);
	 }
	 /**
	  * Result slot for the blocking requestRSAPin. A callback writes it and the calling thread
	  * reads it after the latch opens. countDown happens-before the return from await, so the
	  * written value is visible to the caller.
	  */
	 byte[] rsaData;
	 /**
	  * Blocking form. Like loadX509Crt it waits until either callback fires and returns the PIN
	  * data, or null on an error. It is synchronized so that only one call at a time writes
	  * rsaData.
	  */
	 public synchronized byte[] requestRSAPin(byte certId,String amount,String cardno,int minPinLen,int maxPinLen) {
		 // A count of one means whichever callback fires first releases the waiting caller.
		 final CountDownLatch mCountDown=new CountDownLatch(1);
		 // Reset before each request so a value left over from an earlier call is never returned.
		 rsaData=null;
		 basicReader.requestRSAPin(certId, amount, cardno, minPinLen, maxPinLen	, new BasicReaderListeners.RequestRSAPinListener() {
			
			@Override
			public void onError(int errCode, String errDesc) {
				rsaData=null;
				mCountDown.countDown();
			}
			
			@Override
			public void onRequestRSAPinSucc(byte[] pinData, int rsaLength) {
				rsaData=pinData;
				mCountDown.countDown();
			}
		});
		 
		 // wait for the asynchronous result
		 try {
			// await has no timeout. The call returns only after a callback fires or the thread is
			// interrupted. On interrupt it returns whatever rsaData holds at that moment.
			mCountDown.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return rsaData;
	 }
	 /**
	  * Asynchronous form. The result arrives only through the listener.
	  */
	 public void loadX509Crt(byte certId,byte[]  certData,BasicReaderListeners.LoadX509CrtListener listener){
		 basicReader.loadX509Crt(certId, certData, listener);
	 }
	 /**
	  * Result slot for the blocking loadX509Crt. It is not reset before a call, but each callback
	  * writes it before counting down.
	  */
	 boolean flag;
	 /**
	  * Blocking form: true after onLoadX509CrtSucc, false after onError. Like requestRSAPin, it
	  * waits without a timeout and is synchronized, so only one call at a time writes flag.
	  */
	 public synchronized boolean loadX509Crt(byte certId,byte[]  certData){
		 final CountDownLatch mCountDown=new CountDownLatch(1);
		 
		 basicReader.loadX509Crt(certId, certData, new BasicReaderListeners.LoadX509CrtListener() {
			
			@Override
			public void onError(int errCode, String errDesc) {
				flag=false;
				mCountDown.countDown();
			}
			
			@Override
			public void onLoadX509CrtSucc() {
				flag=true;
				mCountDown.countDown();
			}
		});
		 try {
			mCountDown.await();
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
		return flag;
		 
	 }

	 /**
	  * Forwarded unchanged. The caller fills the whole LoadKeyParameter, including its key ID.
	  */
	 public void loadSm4Key(LoadKeyParameter keyParameter,BasicReaderListeners.LoadSm4KeyListener listener){
		 basicReader.loadSm4Key(keyParameter, listener);
	 }

}
