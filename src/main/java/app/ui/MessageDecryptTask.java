/*
 * Decrypts one direct message in the background and shows the plaintext in any visible row for
 * that message. Mode 0 serves the conversation list through a MessageStore owner; other modes
 * serve a message thread through a MessageThreadAdapter owner, with the same steps. doInBackground
 * returns plaintext or a marker string; caught exceptions are logged and reported as "[Decrypt
 * failed]". onPostExecute removes the ID from the owner's pendingDecrypts, caches the result in
 * decryptedCache and patches matching rows in place.
 */
package app.ui;

import android.app.Activity;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import java.security.PrivateKey;
import java.security.PublicKey;
import java.util.HashSet;

import app.compat.CompatUtils;
import app.compat2.PttDatabase;
import app.data.ContactRecord;
import app.data.EncryptedPayload;
import app.data.MessageRecord;
import net.jalrimex.android.pttclient.PTTClientApplication;

/**
 * Decrypts a message body off the main thread and shows the result in the visible row
 * (mode 0: conversation list preview, other modes: message thread).
 */
public final class MessageDecryptTask extends AsyncTask {

    public final int mode;
    public final Object owner;
    public final MessageRecord message;
    /**
     * Key for the owner's pending set and cache, and the value rows are matched against after
     * decryption.
     */
    public final long msgId;

    public MessageDecryptTask(Object owner, MessageRecord message, long msgId, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.message = message;
        this.msgId = msgId;
    }

    @Override
    public final Object doInBackground(Object[] params) {
        switch (this.mode) {
            case 0:
                {
                    MessageStore store = (MessageStore) this.owner;
                    MessageRecord record = this.message;
                    try {
                        PTTClientApplication application = (PTTClientApplication) store.activity.getApplication();
                        PrivateKey privateKey = application.privateKey;
                        // Without the local private key neither path is tried, and the result is
                        // "[Key not available]".
                        if (privateKey != null) {
                            String body = record.keyEnvelope;
                            // A missing key envelope counts as a failed decrypt, not as a missing
                            // key.
                            if (body == null || body.length() == 0) {
                                return "[Decrypt failed]";
                            }

                            // Starts with the local ID as sender. Direction 1 keeps local as
                            // sender and the peer as recipient; any other direction swaps them, so
                            // the peer sends to local. A null local ID becomes empty.
                            String sender = application.getGroupId();
                            if (sender == null) {
                                sender = "";
                            }

                            String recipient;
                            if (record.direction == 1) {
                                recipient = record.getPeerId();
                            } else {
                                String peerId = record.getPeerId();
                                recipient = sender;
                                sender = peerId;
                            }

                            String plain;
                            // Only direction-0 messages whose envelope is a KEM ciphertext take
                            // the post-quantum path. It needs the key pair store and a verify key
                            // decoded from the envelope, and signature fields are stripped before
                            // decrypting. If either is missing, the result is "[Key not
                            // available]" and the other path is not tried.
                            if (record.direction == 0 && CompatUtils.isKemCiphertextField(body)) {
                                if (application.keyPairStore != null) {
                                    byte[] verifyKey = CompatUtils.decodeVerifyKey(body);
                                    if (verifyKey != null) {
                                        String stripped = CompatUtils.stripSignatureFields(body);
                                        plain = CompatUtils.decryptDirectMessagePq(new EncryptedPayload(record.body, record.iv, stripped, null), sender, recipient, application.keyPairStore, verifyKey);
                                        if (plain == null) {
                                            return "[Decrypt failed]";
                                        }
                                        return plain;
                                    }
                                }
                            } else {
                                // The classic path needs a peer public key. For direction 1 it is
                                // the local public key; otherwise it comes from the talkgroup
                                // record found by the peer's UUID in the current system's
                                // database. A missing record or empty key leaves it null.
                                String systemId = application.serverUrl;
                                PttDatabase database = new PttDatabase(store.context, application);
                                database.setSystemId(systemId);
                                PublicKey peerKey;
                                if (record.direction == 1) {
                                    peerKey = application.publicKey;
                                } else {
                                    ContactRecord contact = database.findTalkgroupByUuid(record.getPeerId());
                                    if (contact != null) {
                                        String encodedKey = contact.publicKey;
                                        if (encodedKey != null && encodedKey.length() > 0) {
                                            peerKey = MessageStore.decodePublicKey(contact.publicKey);
                                        } else {
                                            peerKey = null;
                                        }
                                    } else {
                                        peerKey = null;
                                    }
                                }

                                if (peerKey != null) {
                                    // A null result from the decryptor counts as failure, while a
                                    // null peer key ends in "[Key not available]".
                                    plain = CompatUtils.decryptDirectMessage(new EncryptedPayload(record.body, record.iv, body, null), sender, recipient, privateKey, peerKey);
                                    if (plain == null) {
                                        return "[Decrypt failed]";
                                    }
                                    return plain;
                                }
                            }
                        }

                        return "[Key not available]";
                    } catch (Exception exception) {
                        // Any exception is logged together with the message ID and reported as a
                        // failure.
                        Log.w("MessageListAdapter", "Preview decrypt failed for msg " + this.msgId, exception);
                    }

                    return "[Decrypt failed]";
                }
            default:
                {
                    // Same steps as mode 0, using the thread adapter's activity and context; here
                    // the database is opened only when a peer key must be looked up.
                    MessageThreadAdapter threadAdapter = (MessageThreadAdapter) this.owner;
                    MessageRecord record = this.message;
                    try {
                        PTTClientApplication application = (PTTClientApplication) threadAdapter.activity.getApplication();
                        PrivateKey privateKey = application.privateKey;
                        if (privateKey != null) {
                            String body = record.keyEnvelope;
                            if (body == null || body.length() == 0) {
                                return "[Decrypt failed]";
                            }

                            String sender = application.getGroupId();
                            if (sender == null) {
                                sender = "";
                            }

                            String recipient;
                            if (record.direction == 1) {
                                recipient = record.getPeerId();
                            } else {
                                String peerId = record.getPeerId();
                                recipient = sender;
                                sender = peerId;
                            }

                            String plain;
                            if (record.direction == 0 && CompatUtils.isKemCiphertextField(body)) {
                                if (application.keyPairStore != null) {
                                    byte[] verifyKey = CompatUtils.decodeVerifyKey(body);
                                    if (verifyKey != null) {
                                        String stripped = CompatUtils.stripSignatureFields(body);
                                        plain = CompatUtils.decryptDirectMessagePq(new EncryptedPayload(record.body, record.iv, stripped, null), sender, recipient, application.keyPairStore, verifyKey);
                                        if (plain == null) {
                                            return "[Decrypt failed]";
                                        }
                                        return plain;
                                    }
                                }
                            } else {
                                String systemId = application.serverUrl;
                                PublicKey peerKey;
                                if (record.direction == 1) {
                                    peerKey = application.publicKey;
                                } else {
                                    PttDatabase database = new PttDatabase(threadAdapter.context, application);
                                    database.setSystemId(systemId);
                                    ContactRecord contact = database.findTalkgroupByUuid(record.getPeerId());
                                    if (contact != null) {
                                        String encodedKey = contact.publicKey;
                                        if (encodedKey != null && encodedKey.length() > 0) {
                                            peerKey = MessageThreadAdapter.decodePublicKey(contact.publicKey);
                                        } else {
                                            peerKey = null;
                                        }
                                    } else {
                                        peerKey = null;
                                    }
                                }

                                if (peerKey != null) {
                                    plain = CompatUtils.decryptDirectMessage(new EncryptedPayload(record.body, record.iv, body, null), sender, recipient, privateKey, peerKey);
                                    if (plain == null) {
                                        return "[Decrypt failed]";
                                    }
                                    return plain;
                                }
                            }
                        }

                        return "[Key not available]";
                    } catch (Exception exception) {
                        Log.w("MessageThreadAdapter", "Decrypt failed for msg " + this.msgId, exception);
                    }

                    return "[Decrypt failed]";
                }
        }
    }

    @Override
    public final void onPostExecute(Object result) {
        switch (this.mode) {
            case 0:
                {
                    String text = (String) result;
                    MessageStore store = (MessageStore) this.owner;
                    HashSet pending = store.pendingDecrypts;
                    long id = this.msgId;
                    // The ID leaves the pending set and the result is cached even when no row is
                    // visible, so the cache still holds it.
                    pending.remove(id);
                    store.decryptedCache.put(id, text);
                    // Rows are touched only while the activity is not finishing, the list exists
                    // and the text is non-null; every attached child whose conversationId equals
                    // msgId gets the new preview.
                    if (!store.activity.isFinishing() && store.recyclerView != null && text != null) {
                        for (int index = 0; index < store.recyclerView.getChildCount(); index++) {
                            View child = store.recyclerView.getChildAt(index);
                            RecyclerView.ViewHolder holder = store.recyclerView.getChildViewHolder(child);
                            if (holder instanceof ConversationViewHolder) {
                                ConversationViewHolder conversationHolder = (ConversationViewHolder) holder;
                                if (conversationHolder.conversationId == id) {
                                    conversationHolder.previewView.setText(text);
                                }
                            }
                        }
                    }
                    return;
                }
            default:
                {
                    String text = (String) result;
                    MessageThreadAdapter threadAdapter = (MessageThreadAdapter) this.owner;
                    HashSet pending = threadAdapter.pendingDecrypts;
                    long id = this.msgId;
                    pending.remove(id);
                    threadAdapter.decryptedCache.put(id, text);
                    Activity activity = threadAdapter.activity;
                    // Thread rows are matched through the tag on their message text view, which
                    // must be a Long equal to msgId; rows without that view or with another tag
                    // are left unchanged.
                    if (activity != null && !activity.isFinishing() && threadAdapter.parent != null && text != null) {
                        for (int index = 0; index < threadAdapter.parent.getChildCount(); index++) {
                            TextView view = (TextView) threadAdapter.parent.getChildAt(index).findViewById(2131296819);
                            if (view != null) {
                                Object tag = view.getTag();
                                if (tag instanceof Long && ((Long) tag).longValue() == id) {
                                    view.setText(text);
                                }
                            }
                        }
                    }
                    return;
                }
        }
    }
}
