/*
 * Exposes an audio-jack key to JavaScript in an IWebview. Each public method reads its arguments
 * from the JSONArray, where index 0 is always the callback ID. It runs init on first use, sends
 * one request to the IKeyInterface and answers the page through JSUtil.execCallback with status
 * "1" or "0" plus data or a message. init copies a jar out of the assets, loads the key interface
 * from it and registers a headset-plug receiver; the outer result callbacks check that receiver's
 * flag before anything else. Lookups by certificate index enumerate the certificates again on each
 * call, and destroyFrequencyKey undoes init so the next call initializes again.
 */
package cn.com.torlario.hubeibank.plugins;

import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import cn.com.torlario.hubeibank.utils.Convection;
import cn.com.torlario.hubeibank.utils.FtConfig;
import cn.com.torlario.hubeibank.utils.MResource;
import cn.com.torlario.plugins.MCTStandardFeature;

import com.android.ftsafe.audioKey.FtBankLoader;
import com.ftsafe.keyinterface.FTCallback;
import com.ftsafe.keyinterface.FTUserCertInfo;
import com.ftsafe.keyinterface.FTUserDeviceType;
import com.ftsafe.keyinterface.FTUserErrCode;
import com.ftsafe.keyinterface.FTUserSignAlg;
import com.ftsafe.keyinterface.IKeyInterface;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.util.JSUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FrequencyKeyPlugins extends MCTStandardFeature {
	// ----------------------------- 变量 -----------------------------
	private IKeyInterface ftInterface = null;
	/**
	 * Overwritten by every public call. init registers the receiver on it and destroyFrequencyKey
	 * unregisters from it, so both use whatever Context the latest call stored.
	 */
	private Context myContext;
	private IWebview myWebview;
	private String myJarPath;
	/**
	 * Only destroyFrequencyKey writes and reads this field; the other methods shadow it with a
	 * local of the same name.
	 */
	private String myCallBackID;
	/**
	 * Written only by the receiver below and starts false, so a result that arrives before any
	 * headset-plug broadcast is reported as not connected.
	 */
	private boolean isAudioKeyConnected = false;
	private List<FTUserCertInfo> cInfoArrayList = null;
	private JSONObject jSONObject;
	/**
	 * Serializes the setup and request of each public call; the key callbacks run without holding
	 * it.
	 */
	private Object lock = new Object();
	private IntentFilter filter;
	/**
	 * True from the end of init until destroyFrequencyKey; every public call checks it so init
	 * runs at most once per cycle.
	 */
	private boolean isInit = false;
	// ----------------------------- 输出LOG -----------------------------
	private boolean isLog = false;

	// -------------------------------------- 方法
	// ------------------------------------------------------------
	/*
	 * 反转屏幕
	 */
	public void reverseFrequencyKey(IWebview iWebview, JSONArray jsonArray) {
		synchronized (lock) {
			myContext = iWebview.getContext();
			// Each call answers its own callback ID, as another call may come before its result.
			final String myCallBackID = jsonArray.optString(0);
			myWebview = iWebview;

			// The first call, or the first after a destroy, runs init here, before ftInterface is
			// used on the next line.
			if (!isInit) {
				init(iWebview, jsonArray);
			}

			ftInterface.reverseScreen(myContext,
					new FTCallback<String, Void>() {
						@Override
						public void onShowUI(UICallbackType type, String prompt) {
						}

						@Override
						public void onResult(FTUserErrCode errorCode,
								String result, Void extra) {
							// A disconnected jack overrides whatever the key reported, success
							// included, and the reply is status 0 with the not-connected text.
							if (!isAudioKeyConnected) {
								if (isLog) {
									Log.e("reverseFrequencyKey",
											getSuccResult("0", "设备未连接")
													.toString());
								}
								JSUtil.execCallback(iWebview, myCallBackID,
										getSuccResult("0", "设备未连接"),
										JSUtil.OK, true);
								return;
							}

							// Success carries no data; any other code forwards the key's result
							// text with status 0.
							if (errorCode == FTUserErrCode.FT_SUCCESS) {
								if (isLog) {
									Log.e("reverseFrequencyKey",
											getSuccResult("1").toString());
								}
								JSUtil.execCallback(iWebview, myCallBackID,
										getSuccResult("1"), JSUtil.OK, true);
							} else {
								if (isLog) {
									Log.e("reverseFrequencyKey",
											getSuccResult("0", result)
													.toString());
								}
								JSUtil.execCallback(iWebview, myCallBackID,
										getSuccResult("0", result), JSUtil.OK,
										true);
							}
						}
					});
		}
	}

	/*
	 * 获取序列号
	 */
	public void getsnFrequencyKey(IWebview iWebview, JSONArray jsonArray) {
		synchronized (lock) {
			myContext = iWebview.getContext();
			final String myCallBackID = jsonArray.optString(0);
			myWebview = iWebview;

			if (!isInit) {
				init(iWebview, jsonArray);
			}

			ftInterface.getSN(myContext, new FTCallback<String, Void>() {
				@Override
				public void onShowUI(UICallbackType type, String prompt) {
				}

				@Override
				public void onResult(FTUserErrCode errorCode, String result,
						Void extra) {
					if (!isAudioKeyConnected) {
						if (isLog) {
							Log.e("getsnFrequencyKey",
									getSuccResult("0", "设备未连接").toString());
						}
						JSUtil.execCallback(iWebview, myCallBackID,
								getSuccResult("0", "设备未连接"), JSUtil.OK, true);
						return;
					}

					// On success the result string from getSN is returned with status 1; on
					// failure the same string goes back with status 0.
					if (errorCode == FTUserErrCode.FT_SUCCESS) {
						if (isLog) {
							Log.e("getsnFrequencyKey",
									getSuccResult("1", result).toString());
						}
						JSUtil.execCallback(iWebview, myCallBackID,
								getSuccResult("1", result), JSUtil.OK, true);
					} else {
						if (isLog) {
							Log.e("getsnFrequencyKey",
									getSuccResult("0", result).toString());
						}
						JSUtil.execCallback(iWebview, myCallBackID,
								getSuccResult("0", result), JSUtil.OK, true);
					}
				}

			});
		}
	}

	/*
	 * 枚举证书
	 */
	public void enumCertFrequencyKey(IWebview iWebview, JSONArray jsonArray) {
		synchronized (lock) {
			myContext = iWebview.getContext();
			final String myCallBackID = jsonArray.optString(0);
			myWebview = iWebview;

			if (!isInit) {
				init(iWebview, jsonArray);
			}

			ftInterface.enumCert(myContext,
					new FTCallback<String, List<FTUserCertInfo>>() {
						@Override
						public void onShowUI(UICallbackType type, String prompt) {
						}

						@Override
						public void onResult(FTUserErrCode errorCode,
								String tips,
								List<FTUserCertInfo> cInfoArrayList) {
							if (!isAudioKeyConnected) {
								if (isLog) {
									Log.e("enumCertFrequencyKey",
											getSuccResult("0", "设备未连接")
													.toString());
								}
								JSUtil.execCallback(iWebview, myCallBackID,
										getSuccResult("0", "设备未连接"),
										JSUtil.OK, true);
								return;
							}
							if (errorCode == FTUserErrCode.FT_SUCCESS) {
								// A success with a null list is answered as status 0 with no
								// message. An empty list instead yields status 0 and an empty
								// object, because the status is the list size.
								if (cInfoArrayList == null) {
									JSUtil.execCallback(
											iWebview,
											myCallBackID,
											getSuccResult("0"),
											JSUtil.OK, true);
									return;
								}
								// Builds an object keyed by position as a string. For example, two
								// certificates give {"0":{...},"1":{...}} with status "2".
								JSONObject certInfoMsg = new JSONObject();
								int i = 0;
								for (FTUserCertInfo ftUserCertInfo : cInfoArrayList) {
									JSONObject certInfoMsgJSON = new JSONObject();
									try {
										certInfoMsgJSON.put("IssuerDN",
												ftUserCertInfo.IssuerDN);
										// The serial bytes are turned into a hex string by
										// Convection.Bytes2HexString before being stored.
										certInfoMsgJSON
												.put("SN",
														Convection
																.Bytes2HexString(ftUserCertInfo.SN));
										certInfoMsgJSON.put("SubjectDN",
												ftUserCertInfo.SubjectDN);
										certInfoMsgJSON.put("Time",
												ftUserCertInfo.Time);
										// i advances only after a successful put. If one
										// certificate throws JSONException, the next one takes its
										// key, so the keys stay contiguous.
										if (i < cInfoArrayList.size()) {
											certInfoMsg.put(String.valueOf(i),
													certInfoMsgJSON);
											i++;
										}
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}

								if (isLog) {
									Log.e("enumCertFrequencyKey",
											getSuccResult(
													String.valueOf(cInfoArrayList
															.size()),
													certInfoMsg).toString());
								}
								// The status sent here is the certificate count as a string, not
								// "1".
								JSUtil.execCallback(iWebview, myCallBackID,
										getSuccResult(
												String.valueOf(cInfoArrayList
														.size()), certInfoMsg),
										JSUtil.OK, true);
							} else {
								if (isLog) {
									Log.e("enumCertFrequencyKey",
											getSuccResult("0", tips).toString());
								}
								JSUtil.execCallback(iWebview, myCallBackID,
										getSuccResult("0", tips), JSUtil.OK,
										true);
							}
						}

					});
		}
	}

	/*
	 * 获取证书
	 */
	public void getCertFrequencyKey(IWebview iWebview, JSONArray jsonArray) {
		synchronized (lock) {
			myContext = iWebview.getContext();
			final String myCallBackID = jsonArray.optString(0);
			myWebview = iWebview;
			// optInt gives 0 when index 1 is missing or not a number, so the first certificate is
			// used by default.
			final int certNo = jsonArray.optInt(1);

			if (!isInit) {
				init(iWebview, jsonArray);
			}

			ftInterface.enumCert(myContext,
					new FTCallback<String, List<FTUserCertInfo>>() {
						@Override
						public void onShowUI(UICallbackType type, String prompt) {
						}

						@Override
						public void onResult(FTUserErrCode errorCode,
								String tips,
								List<FTUserCertInfo> cInfoArrayList) {
							if (!isAudioKeyConnected) {
								if (isLog) {
									Log.e("getCertFrequencyKey",
											getSuccResult("0", "设备未连接")
													.toString());
								}
								JSUtil.execCallback(iWebview, myCallBackID,
										getSuccResult("0", "设备未连接"),
										JSUtil.OK, true);
								return;
							}
							if (errorCode == FTUserErrCode.FT_SUCCESS) {
								if (cInfoArrayList == null) {
									JSUtil.execCallback(
											iWebview,
											myCallBackID,
											getSuccResult("0"),
											JSUtil.OK, true);
									return;
								}

								// An index outside the list just enumerated is answered as status "0".
								// The certificate is looked up again on every call rather than taken
								// from a cached list.
								if (certNo < 0 || certNo >= cInfoArrayList.size()) {
									JSUtil.execCallback(iWebview, myCallBackID,
											getSuccResult("0", "证书不存在"), JSUtil.OK, true);
									return;
								}
								// The chosen entry from this fresh enumeration is passed to
								// getCert, and its tips text becomes the reply.
								ftInterface.getCert(
										myContext,
										cInfoArrayList.get(certNo),
										new FTCallback<String, Void>() {
											@Override
											public void onShowUI(
													UICallbackType type,
													String prompt) {
											}

											@Override
											public void onResult(
													FTUserErrCode errorCode,
													String tips, Void extra) {

												// This inner callback does not look at
												// isAudioKeyConnected; only the enumeration callback
												// checked it before this request.
												if (errorCode == FTUserErrCode.FT_SUCCESS) {
													if (isLog) {
														Log.e("getCertFrequencyKey",
																getSuccResult(
																		"1",
																		tips)
																		.toString());
													}
													JSUtil.execCallback(
															iWebview,
															myCallBackID,
															getSuccResult("1",
																	tips),
															JSUtil.OK, true);
												} else {
													if (isLog) {
														Log.e("getCertFrequencyKey",
																getSuccResult(
																		"0",
																		tips)
																		.toString());
													}
													JSUtil.execCallback(
															iWebview,
															myCallBackID,
															getSuccResult("0",
																	tips),
															JSUtil.OK, true);
												}
											}

										});

							} else {
								if (isLog) {
									Log.e("getCertFrequencyKey",
											getSuccResult("0", tips)
													.toString());
								}
								// An enumeration failure passes the key's tips text on with status
								// 0.
								JSUtil.execCallback(iWebview, myCallBackID,
										getSuccResult("0", tips), JSUtil.OK,
										true);
							}
						}

					});
		}
	}

	/*
	 * 修改PIN码
	 */
	public void changePinFrequencyKey(IWebview iWebview, JSONArray jsonArray) {
		synchronized (lock) {
			// A non-cancelable dialog is built from resources looked up by name, so the layout
			// must contain a view named tv_note.
			final Dialog signPd = new Dialog(iWebview.getContext(),
					MResource.getIdByName(iWebview.getContext(), "style",
							"CustomDialog"));
			signPd.setCancelable(false);
			signPd.setContentView(MResource.getIdByName(iWebview.getContext(),
					"layout", "layout_sign_dialog"));
			final TextView noteContent = signPd
					.findViewById(MResource.getIdByName(iWebview.getContext(),
							"id", "tv_note"));
			noteContent.setText("初始化中...");

			myContext = iWebview.getContext();
			final String myCallBackID = jsonArray.optString(0);
			myWebview = iWebview;

			// The dialog is shown before init and the key request, and every branch of onResult
			// below dismisses it.
			if (!signPd.isShowing()) {
				signPd.show();
			}

			// Both PINs are passed as given; a missing entry becomes an empty string from
			// optString.
			String oldPin = jsonArray.optString(1);
			String newPin = jsonArray.optString(2);

			if (!isInit) {
				init(iWebview, jsonArray);
			}

			ftInterface.changePin(myContext, oldPin, newPin,
					new FTCallback<String, Integer>() {
						@Override
						public void onShowUI(UICallbackType type,
								String prompt) {
							// Only the two exact prompt texts change the message; any other
							// non-null prompt still makes the dialog visible again.
							if (prompt == null) {
								return;
							}
							if (prompt.equals("正在修改密码...")) {
								noteContent.setText("正在修改密码...");
							} else if (prompt
									.equals("正在修改密码，请在UKey上按键确认...")) {
								noteContent.setText("正在修改PIN码，如确认请按“OK”键，否则按“C”键取消。");
							}
							if (!signPd.isShowing()) {
								signPd.show();
							}
							if (type == UICallbackType.FT_CLOSE_LOADING) {
							}

						}

						public void onResult(FTUserErrCode errorCode,
								String tips, Integer pinTimes) {
							if (!isAudioKeyConnected) {
								if (signPd.isShowing()) {
									signPd.dismiss();
								}
								if (isLog) {
									Log.e("changePinFrequencyKey",
											getSuccResult("0", "设备未连接")
													.toString());
								}
								JSUtil.execCallback(iWebview, myCallBackID,
										getSuccResult("0", "设备未连接"),
										JSUtil.OK, true);
								return;
							}
							// A wrong PIN reports the remaining tries from pinTimes. For example,
							// 3 gives "密码错误，剩余次数为3次。".
							if (errorCode == FTUserErrCode.FT_PASSWORD_WRONG) {
								if (signPd.isShowing()) {
									signPd.dismiss();
								}
								if (isLog) {
									Log.e("changePinFrequencyKey",
											getSuccResult(
													"0",
													"密码错误，剩余次数为" + pinTimes
															+ "次。").toString());
								}
								JSUtil.execCallback(iWebview, myCallBackID,
										getSuccResult("0", "密码错误，剩余次数为"
												+ pinTimes + "次。"), JSUtil.OK,
										true);
							} else if (FTUserErrCode.FT_SUCCESS == errorCode) {
								if (signPd.isShowing()) {
									signPd.dismiss();
								}
								if (isLog) {
									Log.e("changePinFrequencyKey",
											getSuccResult("1").toString());
								}
								JSUtil.execCallback(iWebview, myCallBackID,
										getSuccResult("1"), JSUtil.OK, true);
							} else {
								// Any other failure closes the dialog and returns the key's tips
								// text with status 0.
								if (signPd.isShowing()) {
									signPd.dismiss();
								}
								if (isLog) {
									Log.e("changePinFrequencyKey",
											getSuccResult(
													"0",
													"密码错误，剩余次数为" + pinTimes
															+ "次。").toString());
								}
								JSUtil.execCallback(iWebview, myCallBackID,
										getSuccResult("0", tips), JSUtil.OK,
										true);
							}
						}

					});
		}
	}

	/*
	 * 音频key 签名 signType 签名算法类型 signData 待签名数据，编码格式UTF-8 signPrompt 签名提示，默认
	 * “正在签名…” signSuccessPrompt 签名成功提示，默认 “请核对UKey屏幕上显示的内容是否正确，如确认请按“OK”键，否则按“C”键取消”
	 */
	public void certSignFrequencyKey(IWebview iWebview, JSONArray jsonArray) {
		synchronized (lock) {
			// The same progress dialog as in changePinFrequencyKey is built here, and it is reused
			// for the confirmation step during signing.
			final Dialog signPd = new Dialog(iWebview.getContext(),
					MResource.getIdByName(iWebview.getContext(), "style",
							"CustomDialog"));
			signPd.setCancelable(false);
			signPd.setContentView(MResource.getIdByName(iWebview.getContext(),
					"layout", "layout_sign_dialog"));
			final TextView noteContent = signPd
					.findViewById(MResource.getIdByName(iWebview.getContext(),
							"id", "tv_note"));
			myContext = iWebview.getContext();
			final String myCallBackID = jsonArray.optString(0);
			myWebview = iWebview;
			// Arguments by index: 1 certificate, 2 PIN, 3 algorithm number, 4 data to sign, 5
			// loading text, 6 confirmation text, 7 whether P7 output is wanted.
			final int certNo = jsonArray.optInt(1);
			final String strPin = jsonArray.optString(2);
			final int signType = jsonArray.optInt(3);
			final String signData = jsonArray.optString(4);
			// The default texts at 5 and 6 are used only when those entries are absent.
			final String loadingString = jsonArray.optString(5, "正在签名...");
			final String signSucessString = jsonArray.optString(6,
					"请核对UKey屏幕上显示的内容是否正确，如确认请按“OK”键，否则按“C”键取消");
			// needP7 defaults to false and is passed unchanged to sign.
			boolean needP7 = jsonArray.optBoolean(7, false);
			noteContent.setText("初始化中...");
			if (!signPd.isShowing()) {
				signPd.show();
			}

			if (isLog) {
				Log.e("certSignFrequencyKey-signData", signData);
			}

			if (!isInit) {
				init(iWebview, jsonArray);
			}

			ftInterface.enumCert(myContext,
					new FTCallback<String, List<FTUserCertInfo>>() {
						@Override
						public void onShowUI(UICallbackType type, String prompt) {
						}

						@Override
						public void onResult(FTUserErrCode errorCode,
								String tips,
								List<FTUserCertInfo> cInfoArrayList) {
							// When the jack is unplugged the dialog is closed before replying, so
							// it does not stay on screen.
							if (!isAudioKeyConnected) {
								if (signPd.isShowing()) {
									signPd.dismiss();
								}
								if (isLog) {
									Log.e("changePinFrequencyKey",
											getSuccResult("0", "设备未连接")
													.toString());
								}
								JSUtil.execCallback(iWebview, myCallBackID,
										getSuccResult("0", "设备未连接"),
										JSUtil.OK, true);
								return;
							}
							if (errorCode == FTUserErrCode.FT_SUCCESS) {
								if (cInfoArrayList == null) {
									if (signPd.isShowing()) {
										signPd.dismiss();
									}
									JSUtil.execCallback(
											iWebview,
											myCallBackID,
											getSuccResult("0"),
											JSUtil.OK, true);
									return;
								}

								// The same bounds check as in getCertFrequencyKey. An index such
								// as 2 with two certificates is rejected before any PIN is sent.
								if (certNo < 0 || certNo >= cInfoArrayList.size()) {
									if (signPd.isShowing()) {
										signPd.dismiss();
									}
									JSUtil.execCallback(iWebview, myCallBackID,
											getSuccResult("0", "证书不存在"), JSUtil.OK, true);
									return;
								}
								// The dialog switches to the loading text only after the
								// certificate index is accepted.
								noteContent.setText(loadingString);
								if (!signPd.isShowing()) {
									signPd.show();
								}
								FTUserSignAlg ftSignAlg = null;
								// Maps the number to an algorithm: 1 RSA-SHA1, 2 RSA-MD5, 3
								// RSA-SHA256, 4 RSA-SHA384, 5 RSA-SHA512, 6 SM2. Any other value
								// leaves ftSignAlg null, and it is passed to sign as null.
								switch (signType) {
								case 1:
									ftSignAlg = FTUserSignAlg.FTM_RSA_SHA1;
									break;
								case 2:
									ftSignAlg = FTUserSignAlg.FTM_RSA_MD5;
									break;
								case 3:
									ftSignAlg = FTUserSignAlg.FTM_RSA_SHA256;
									break;
								case 4:
									ftSignAlg = FTUserSignAlg.FTM_RSA_SHA384;
									break;
								case 5:
									ftSignAlg = FTUserSignAlg.FTM_RSA_SHA512;

									break;
								case 6:
									ftSignAlg = FTUserSignAlg.FTM_SM2;
									break;
								default:
									break;
								}

								ftInterface
										.sign(myContext, strPin,
												cInfoArrayList.get(certNo),
												ftSignAlg, signData, needP7,
												new FTCallback<String, Integer>() {
													@Override
													public void onShowUI(
															UICallbackType type,
															String prompt) {
														// FT_CLOSE_LOADING hides the dialog; later prompts
														// show it again.
														if (type == UICallbackType.FT_CLOSE_LOADING) {
															if (signPd
																	.isShowing()) {
																signPd.dismiss();
															}
														} else if (type == UICallbackType.FTF_CHECK_SIGN) {
															// For the audio device, the dialog switches to the
															// event layout and shows the confirmation text. It
															// also wires btn_reverse to ask the key to reverse
															// its screen, and that request's result is ignored.
															if (FtConfig.deviceType == FTUserDeviceType.FT_COMMTYPE_AUDIO) {
																signPd.setContentView(MResource
																		.getIdByName(
																				iWebview.getContext(),
																				"layout",
																				"layout_sign_dialog_event"));
																final TextView buttonContent = signPd
																		.findViewById(MResource
																				.getIdByName(
																						iWebview.getContext(),
																						"id",
																						"tv_tip"));
																buttonContent
																		.setText(signSucessString);
																signPd.findViewById(
																		MResource
																				.getIdByName(
																						iWebview.getContext(),
																						"id",
																						"btn_reverse"))
																		.setOnClickListener(
																				new View.OnClickListener() {
																					@Override
																					public void onClick(
																							View v) {
																						// 音频按钮，为普通按钮的事件设置
																						ftInterface
																								.reverseScreen(
																										iWebview.getContext(),
																										new FTCallback<String, Void>() {
																											public void onShowUI(
																													UICallbackType type,
																													String prompt) {
																											}

																											@Override
																											public void onResult(
																													FTUserErrCode errorCode,
																													String tips,
																													Void extra) {
																											}
																										});

																					}
																				});
															}
															// The BT4 device type gets no extra handling; the
															// dialog is simply shown below.
															if (FtConfig.deviceType == FTUserDeviceType.FT_COMMTYPE_BT4) {
															}
															if (!signPd
																	.isShowing()) {
																signPd.show();
															}
														} else {
															// Every other prompt puts the loading text back on
															// the original note view.
															noteContent
																	.setText(loadingString);
															if (!signPd
																	.isShowing()) {
																signPd.show();
															}
														}
													}

													@Override
													public void onResult(
															FTUserErrCode errorCode,
															String tips,
															Integer retry) {
														// Success returns the text in tips with status 1;
														// with logging on, its length is logged as well.
														if (FTUserErrCode.FT_SUCCESS == errorCode) {
															if (isLog) {
																Log.e("certSignFrequencyKey",
																		getSuccResult(
																				"1",
																				tips)
																				.toString());
																Log.e("certSignFrequencyKey-size",
																		String.valueOf(tips
																				.length()));
															}
															JSUtil.execCallback(
																	iWebview,
																	myCallBackID,
																	getSuccResult(
																			"1",
																			tips),
																	JSUtil.OK,
																	true);
														} else if (errorCode == FTUserErrCode.FT_PASSWORD_WRONG) {
															// A wrong PIN reports the retry count the key
															// supplies in retry.
															if (isLog) {
																Log.e("certSignFrequencyKey",
																		getSuccResult(
																				"0",
																				"密码错误，剩余次数为"
																						+ retry
																						+ "次。")
																				.toString());
															}
															JSUtil.execCallback(
																	iWebview,
																	myCallBackID,
																	getSuccResult(
																			"0",
																			"密码错误，剩余次数为"
																					+ retry
																					+ "次。"),
																	JSUtil.OK,
																	true);
														} else {
															// Other failures send the key's tips text with
															// status 0.
															if (isLog) {
																Log.e("certSignFrequencyKey",
																		getSuccResult(
																				tips)
																				.toString());
															}
															JSUtil.execCallback(
																	iWebview,
																	myCallBackID,
																	getSuccResult(
																			"0",
																			tips),
																	JSUtil.OK,
																	true);
														}
													}
												});
							} else {
								// An enumeration failure closes the dialog and forwards tips with
								// status 0.
								if (signPd.isShowing()) {
									signPd.dismiss();
								}
								JSUtil.execCallback(iWebview, myCallBackID,
										getSuccResult("0", tips), JSUtil.OK, true);
							}
						}

					});
		}
	}

	/**
	 * Falls back to a fixed package literal when getPackageName returns null; both init and
	 * makeFilePath build their data paths from this name.
	 */
	private static String getAppPackageName(Context ctx) {
		String packageName = ctx.getPackageName();

		if (packageName == null) {
			packageName = "com.rytong.app.HuBeiBank";
		}

		return packageName;
	}

	public static void makeFilePath(Context context, String fileName)
			throws IOException {
		// The target folder is the app's data directory, built from the package name.
		String addstr = "/data/data/" + getAppPackageName(context)
				+ File.separator;
		File f = new File(addstr);
		// The test is on the directory path, and a directory is not a regular file. So when the
		// folder exists, the asset is copied on every call, and FileOutputStream overwrites the
		// earlier copy.
		if (!f.exists() || !f.isFile()) {
			// try-with-resources closes both streams even if a read or write fails. The
			// IOException then propagates to the caller.
			try (InputStream is = context.getAssets().open(fileName);
					OutputStream os = new FileOutputStream(addstr + fileName)) {
				byte[] buffer = new byte[1024];
				int length;
				// Copies in 1024-byte chunks until read returns 0 or -1.
				while ((length = is.read(buffer)) > 0) {
					os.write(buffer, 0, length);
				}
				os.flush();
			}
		}
	}

	/**
	 * Registered in init for headset-plug broadcasts and unregistered in destroyFrequencyKey; its
	 * flag is read by the result callbacks.
	 */
	BroadcastReceiver receiver = new BroadcastReceiver() {
		public void onReceive(Context context, Intent intent) {
			// A state of 0 clears the flag and 1 sets it; a missing extra or any other value
			// leaves the flag as it was.
			if (intent.hasExtra("state")) {
				if (intent.getIntExtra("state", 0) == 0) {
					isAudioKeyConnected = false; // 没插入插头
				} else if (intent.getIntExtra("state", 0) == 1) {
					isAudioKeyConnected = true; // 插入插头
				}
			}
		}
	};

	/*
	 * 销毁
	 */
	public void destroyFrequencyKey(IWebview iWebview, JSONArray jsonArray) {
		synchronized (lock) {
			myContext = iWebview.getContext();
			// Unlike the other methods, this one keeps the callback ID in the field.
			myCallBackID = jsonArray.optString(0);
			myWebview = iWebview;

			// Without an active init nothing is released. The reply is status 0, and the message
			// depends on whether the jack is connected.
			if (!isInit) {
				if (!isAudioKeyConnected) {
					if (isLog) {
						Log.e("destroyFrequencyKey",
								getSuccResult("0", "请检查音频key是否连接或者此时没有可以销毁的数据")
										.toString());
					}

					JSUtil.execCallback(iWebview, myCallBackID,
							getSuccResult("0", "请检查音频key是否连接或者此时没有可以销毁的数据"),
							JSUtil.OK, true);
					return;
				} else {
					if (isLog) {
						Log.e("destroyFrequencyKey", getSuccResult("0", "没有销毁的数据")
								.toString());
					}

					JSUtil.execCallback(iWebview, myCallBackID, getSuccResult(
							"0", "没有销毁的数据"), JSUtil.OK, true);
					return;
				}
			}

			// Finalizes the key interface and drops it, then clears isInit so the next request
			// runs init again.
			ftInterface.safeFinalize();
			ftInterface = null;
			isInit = false;
			// The receiver is unregistered from the Context stored by this call.
			myContext.unregisterReceiver(receiver);

			if (isLog) {
				Log.e("destroyFrequencyKey", getSuccResult("1").toString());
			}
			JSUtil.execCallback(iWebview, myCallBackID, getSuccResult("1"),
					JSUtil.OK, true);
		}
	}

	/**
	 * Must run before any use of ftInterface. It registers the receiver, copies ftKey_Api.jar from
	 * the assets, loads the interface from that path and initializes it for the audio device.
	 */
	private void init(IWebview iWebview, JSONArray jsonArray) {
		// 音频key
		filter = new IntentFilter(Intent.ACTION_HEADSET_PLUG);
		myContext.registerReceiver(receiver, filter);

		myJarPath = "/data/data/" + getAppPackageName(myContext)
				+ "/ftKey_Api.jar";
		try {
			// A failed copy is only printed, and loading still goes on with whatever file is at
			// myJarPath.
			makeFilePath(myContext, "ftKey_Api.jar");
		} catch (IOException e) {
			e.printStackTrace();
		}

		ftInterface = FtBankLoader.getInstance(myContext, myJarPath);
		ftInterface.initialize(myContext, FTUserDeviceType.FT_COMMTYPE_AUDIO);
		// The sign prompt handler reads the shared FtConfig.deviceType to decide whether to show
		// the reverse-screen button.
		FtConfig.deviceType = FTUserDeviceType.FT_COMMTYPE_AUDIO;
		// Set last, so isInit becomes true only after the whole sequence has returned.
		isInit = true;
	}
}
