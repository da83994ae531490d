package com.ironsource.adqualitysdk.sdk.ads;

import com.ironsource.adqualitysdk.sdk.StringFog;

import java.util.ArrayList;

public final class ResponseCallback implements HttpCallback {

    public final RequestContext owner;

    public ResponseCallback(RequestContext owner) {
        this.owner = owner;
    }

    @Override
    public final void onResponse(HttpResponse response) {
        final ResponseInfo responseHeaders = response.info;
        final int statusCode = responseHeaders.statusCode;
        final String statusMessage = responseHeaders.statusMessage;

        if (statusCode >= 200 && statusCode <= 299) {
            Logger.logWithData(StringFog.decrypt("", ""), StringFog.decrypt("", ""),
                    StringFog.decrypt("",
                    ""), owner.requestData, true);

            for (RequestEntry app : (ArrayList<RequestEntry>) owner.entries) {
                EntryProcessor processor = owner.manager.processor;
                EncryptedStorage.getHandler().post(new ProcessEntryTask(processor, app.value));
            }

            TaskRunner.execute(new ResponseSuccessTask(this, response));
        } else {
            if (statusCode == 403) {
                synchronized (owner.manager) {
                    for (ProcessListener processListener : (ArrayList<ProcessListener>) owner.manager.listeners) {
                        TaskRunner.execute(new ProcessListenerNotifier(processListener));
                    }
                }
            } else {
                Logger.log(StringFog.decrypt("", ""),
                        StringFog.decrypt("",
                                "") + statusCode + " " + statusMessage);
            }

            TaskRunner.execute(new ResponseErrorTask(this, response, statusCode, statusMessage));
        }
    }

    @Override
    public final void onFailure(HttpResponse response, String error) {
        TaskRunner.execute(new ResponseFailureTask(this, response, error));
    }
}
