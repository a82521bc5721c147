/*
 * Lists the social flows. Each one pairs a filter for the server operations whose results it
 * handles with how to send a social result to the server and how to remove the connection. Connect
 * modes accept both their set and delete operations and send set-creds or delete-connection
 * requests. Login modes accept only LOGIN. The VK login variants send the token, user id and
 * expiry, with VK_LOGIN_REG adding a "reg" action, and their unset does nothing. Each request is
 * built from the helper's context and request performer and executed at once.
 */
package ru.gartador.social;

import ru.gartador.request.Operation;
import ru.gartador.request.builder.DeleteFacebookConnectionRequestBuilder;
import ru.gartador.request.builder.DeleteVkontakteConnectionRequestBuilder;
import ru.gartador.request.builder.FacebookLoginRequestBuilder;
import ru.gartador.request.builder.SetFacebookCredsRequestBuilder;
import ru.gartador.request.builder.SetVkontakteConnectionRequestBuilder;
import ru.gartador.request.builder.VKLoginRequestBuilder;
import ru.gartador.social.vkontakte.VKInfo;

public enum Mode {
    FB_CONNECT_ACCOUNT {
        @Override
        public boolean filterOperation(Operation o) {
            return o == Operation.SET_FACEBOOK_CREDS || o == Operation.DEL_FACEBOOK_CREDS;
        }

        // Facebook account linking passes the whole info object to the set-creds request.
        public void sendToGartadorAndFinish(SocialConnectHelper<?> helper, SocialInfo info) {
            new SetFacebookCredsRequestBuilder(helper.getContext(), helper.getRequestPerformer())
                .setInfo(info)
                .execute();
        }

        @Override
        public void sendUnsetToGartador(SocialConnectHelper<?> helper) {
            new DeleteFacebookConnectionRequestBuilder(helper.getContext(), helper.getRequestPerformer()).execute();
        }
    },

    FB_LOGIN {
        @Override
        public boolean filterOperation(Operation o) {
            return o == Operation.LOGIN;
        }

        public void sendToGartadorAndFinish(SocialConnectHelper<?> helper, SocialInfo info) {
            // Facebook login sends only the user id, unlike the VK login modes, which also send
            // the token and expiry.
            new FacebookLoginRequestBuilder(helper.getContext(), helper.getRequestPerformer())
                .setFbUid(info.getUserId())
                .execute();
        }

        @Override
        public void sendUnsetToGartador(SocialConnectHelper<?> helper) {
            new DeleteFacebookConnectionRequestBuilder(helper.getContext(), helper.getRequestPerformer()).execute();
        }
    },

    VK_CONNECT_ACCOUNT {
        @Override
        public boolean filterOperation(Operation o) {
            return o == Operation.DEL_VKONTAKTE_CREDS || o == Operation.SET_VKONTAKTE_CREDS;
        }

        public void sendToGartadorAndFinish(SocialConnectHelper<?> helper, SocialInfo info) {
            new SetVkontakteConnectionRequestBuilder(helper.getContext(), helper.getRequestPerformer())
                .setInfo((VKInfo)info)
                .execute();
        }

        @Override
        public void sendUnsetToGartador(SocialConnectHelper<?> helper) {
            new DeleteVkontakteConnectionRequestBuilder(helper.getContext(), helper.getRequestPerformer()).execute();
        }
    },

    VK_LOGIN {
        @Override
        public boolean filterOperation(Operation o) {
            return o == Operation.LOGIN;
        }

        public void sendToGartadorAndFinish(SocialConnectHelper<?> helper, SocialInfo info) {
            new VKLoginRequestBuilder(helper.getContext(), helper.getRequestPerformer())
                .setAccessToken(info.getAccessToken())
                .setVKUid(info.getUserId())
                .setExpiration(info.getExpires())
                .execute();
        }

        // VK login modes have no unset request, so this is a no-op.
        @Override
        public void sendUnsetToGartador(SocialConnectHelper<?> helper) {
        }
    },
    VK_LOGIN_REG {
        @Override
        public boolean filterOperation(Operation o) {
            return o == Operation.LOGIN;
        }

        public void sendToGartadorAndFinish(SocialConnectHelper<?> helper, SocialInfo info) {
            new VKLoginRequestBuilder(helper.getContext(), helper.getRequestPerformer())
                .setAccessToken(info.getAccessToken())
                .setVKUid(info.getUserId())
                .setExpiration(info.getExpires())
                .setVkontakteAction("reg")
                .execute();
        }

        @Override
        public void sendUnsetToGartador(SocialConnectHelper<?> helper) {
        }
    };
    
    /**
     * Returns true for the operations whose results this mode reacts to.
     */
    public abstract boolean filterOperation(Operation o);
    
    public abstract void sendToGartadorAndFinish(SocialConnectHelper<?> helper, SocialInfo info);
    
    public abstract void sendUnsetToGartador(SocialConnectHelper<?> helper);
}
