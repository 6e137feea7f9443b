/*
 * A self-managed telecom service that turns an incoming call request into a ringing connection. It
 * forwards the user's answer, reject or hang-up to IncomingCallService, using the call id and
 * caller name that arrive as extras on the request.
 */
package ir.ralmetro.mobile;

import android.content.ComponentName;
import android.content.Context;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.ConnectionRequest;
import android.telecom.ConnectionService;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

public final class HozoorinoConnectionService extends ConnectionService {
    /**
     * The account id is fixed, so the handle built here, whether used to register the account or
     * to report incoming calls, always resolves to this service.
     */
    public static PhoneAccountHandle handle(Context context) {
        return new PhoneAccountHandle(
                new ComponentName(context, HozoorinoConnectionService.class),
                "hozoorino-300"
        );
    }

    @Override
    public Connection onCreateIncomingConnection(
            PhoneAccountHandle connectionManagerAccount,
            ConnectionRequest request
    ) {
        final Bundle extras = request.getExtras();
        // Missing extras leave the call id null and set the caller to a fixed fallback label; the
        // id is passed on without checking.
        final String roomId = extras != null ? extras.getString("call_id") : null;
        final String caller = extras != null
                ? extras.getString("caller", "تماس\u200cگیرنده ناشناس")
                : "تماس\u200cگیرنده ناشناس";
        final HozoorinoConnection connection = new HozoorinoConnection(
                getApplicationContext(),
                roomId,
                caller
        );
        // Marking the connection as ringing before returning lets the system present it as an
        // incoming call.
        connection.setRinging();
        return connection;
    }

    private static final class HozoorinoConnection extends Connection {
        private final Context context;
        private final String id;
        private final String caller;

        HozoorinoConnection(Context context, String id, String caller) {
            this.context = context;
            this.id = id;
            this.caller = caller;
            setCallerDisplayName(caller, TelecomManager.PRESENTATION_ALLOWED);
            setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
        }

        /**
         * Hands the answer to IncomingCallService before moving the connection to the active
         * state.
         */
        @Override
        public void onAnswer() {
            IncomingCallService.answer(
                    context,
                    id,
                    caller,
                    "",
                    IncomingCallService.DEFAULT_ID
            );
            setActive();
        }

        /**
         * Reject and disconnect both report a rejection to IncomingCallService and differ only in
         * the disconnect cause. In each, the connection is marked disconnected before destroy
         * releases it.
         */
        @Override
        public void onReject() {
            IncomingCallService.reject(
                    context,
                    id,
                    IncomingCallService.DEFAULT_ID
            );
            setDisconnected(new DisconnectCause(DisconnectCause.REJECTED));
            destroy();
        }

        @Override
        public void onDisconnect() {
            IncomingCallService.reject(
                    context,
                    id,
                    IncomingCallService.DEFAULT_ID
            );
            setDisconnected(new DisconnectCause(DisconnectCause.LOCAL));
            destroy();
        }
    }
}
