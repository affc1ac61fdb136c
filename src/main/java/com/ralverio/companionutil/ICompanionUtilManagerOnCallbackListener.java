package com.ralverio.companionutil;

/**
 * Result of an asynchronous CompanionUtilManager call. For bindService, disconnect and
 * unbindService the result is an Integer, CompanionUtilResult.RESULT_OK on success.
 */
public interface ICompanionUtilManagerOnCallbackListener {

    void resultCallback(Object result);
}
