package com.fenrorio;

import android.content.Context;

public class MTBServiceConfig {
    public Context context;
    public String appId;
    public String accessToken;
    /* the models config file, a JSON that names the model files beside it */
    public String AIModelPath;
}
