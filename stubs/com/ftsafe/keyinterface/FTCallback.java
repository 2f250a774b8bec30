/*
 * Stand-in for the audio key SDK's callback, which no registry serves. The key shows prompts
 * through onShowUI and answers each call through onResult.
 */
package com.ftsafe.keyinterface;

public interface FTCallback<T, U> {
	enum UICallbackType {
		/** A prompt to show while the key works. */
		FT_SHOW_LOADING,
		/** The key shows the data to sign and waits for its OK key. */
		FTF_CHECK_SIGN,
		/** Hide the prompt. */
		FT_CLOSE_LOADING
	}

	void onShowUI(UICallbackType type, String prompt);

	void onResult(FTUserErrCode errorCode, T result, U extra);
}
