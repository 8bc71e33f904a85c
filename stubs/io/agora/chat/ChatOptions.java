package io.agora.chat;

/** Stand-in for the Agora Chat client options (not served). */
public class ChatOptions {
    public String appKey;
    public boolean autoLogin = true;
    public boolean useAgoraChatDomain;

    public void setAppKey(String appKey) {
        this.appKey = appKey;
    }

    public void setAutoLogin(boolean autoLogin) {
        this.autoLogin = autoLogin;
    }

    public void setUseAgoraChatDomain(boolean use) {
        this.useAgoraChatDomain = use;
    }
}
