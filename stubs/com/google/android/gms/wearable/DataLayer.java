// Stand-in for the Google Play services wearable data layer (the part of the services app that
// joins a phone and a watch): here it runs in the app's own process, where the phone side and
// the watch side of this app both live.
//
// Sides, kept simple: each listener service of the app (a service declared in the manifest with
// action com.google.android.gms.wearable.BIND_LISTENER, e.g. the phone's MagicpixWearListenerService
// and the watch's NotificationListenerService) is one device's listener. A message or data item goes
// to every such listener service except the sender's own: a client built on a listener service's
// context is on that service's device, so what it sends reaches only the other listeners; a client
// built on any other context (an activity, the application) reaches all of them. A listener that
// does not handle a kind of event keeps the default callback, which does nothing, so in effect
// the watch's messages act on the phone's listener and the phone's data items act on the watch's.
// The paired device is one node, PEER_NODE_ID; messages to any other node id go nowhere.
//
// Threads: the data layer has one HandlerThread. Connection callbacks, result callbacks and the
// listener services' callbacks all run on it, never on the main thread. Results are ready at once,
// so await() and blockingConnect() do not wait for it (they may be called on it).
// Listener services are created once per application (as once per process), on first delivery: by
// class name, given the application context, then onCreate().
// Data items: the latest map is kept per path; a put equal to the kept one reports no change.
// Running in the app's process, the kept items and listener services last as long as its
// application: a new application (a new process) starts with none.
package com.google.android.gms.wearable;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public final class DataLayer {
    static final String PEER_NODE_ID = "paired-node";

    private static final Status SUCCESS = new Status(Status.SUCCESS);
    private static final Status FAILURE = new Status(Status.ERROR);

    private static Handler handler;
    private static final Map<String, WearableListenerService> listeners = new HashMap<String, WearableListenerService>();
    private static Context listenersApplication;
    private static final Map<String, DataMap> items = new HashMap<String, DataMap>();

    private DataLayer() {
    }

    /** Runs the work on the data layer's thread. */
    public static synchronized void post(Runnable runnable) {
        // A thread that has ended (an exception in a callback ends it, as it ends a process) or
        // whose looper the host has quit takes no more work: a new thread takes over.
        if (handler == null || !handler.getLooper().getThread().isAlive() || !handler.post(runnable)) {
            HandlerThread thread = new HandlerThread("wearable-data-layer");
            thread.start();
            handler = new Handler(thread.getLooper());
            handler.post(runnable);
        }
    }

    static final class Item implements DataItem {
        private final Uri uri;
        final DataMap dataMap;

        Item(String path, DataMap dataMap) {
            this.uri = new Uri.Builder().scheme("wear").authority(PEER_NODE_ID).path(path).build();
            this.dataMap = dataMap;
        }

        @Override
        public Uri getUri() {
            return uri;
        }
    }

    private static <R extends Result> PendingResult<R> ready(final R result) {
        return new PendingResult<R>() {
            @Override
            public R await() {
                return result;
            }

            @Override
            public void setResultCallback(final ResultCallback<? super R> callback) {
                post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onResult(result);
                    }
                });
            }
        };
    }

    static final NodeApi NODE_API = new NodeApi() {
        @Override
        public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
            final List<Node> nodes = Collections.singletonList(new Node() {
                @Override
                public String getId() {
                    return PEER_NODE_ID;
                }
            });
            return ready(new GetConnectedNodesResult() {
                @Override
                public List<Node> getNodes() {
                    return nodes;
                }

                @Override
                public Status getStatus() {
                    return SUCCESS;
                }
            });
        }
    };

    static final MessageApi MESSAGE_API = new MessageApi() {
        @Override
        public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId,
                                                           final String path, byte[] data) {
            final boolean sent = PEER_NODE_ID.equals(nodeId);
            if (sent) {
                final MessageEvent event = new MessageEvent() {
                    @Override
                    public String getPath() {
                        return path;
                    }
                };
                deliver(client.getContext(), new Delivery() {
                    @Override
                    public void to(WearableListenerService listener) {
                        listener.onMessageReceived(event);
                    }
                });
            }
            return ready(new SendMessageResult() {
                @Override
                public Status getStatus() {
                    return sent ? SUCCESS : FAILURE;
                }
            });
        }
    };

    static final DataApi DATA_API = new DataApi() {
        @Override
        public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
            boolean changed;
            forApplication(client.getContext());
            synchronized (items) {
                changed = !request.dataMap.equals(items.get(request.path));
                items.put(request.path, request.dataMap);
            }
            if (changed) {
                final DataEvent event = new DataEvent() {
                    private final Item item = new Item(request.path, request.dataMap);

                    @Override
                    public int getType() {
                        return TYPE_CHANGED;
                    }

                    @Override
                    public DataItem getDataItem() {
                        return item;
                    }
                };
                deliver(client.getContext(), new Delivery() {
                    @Override
                    public void to(WearableListenerService listener) {
                        listener.onDataChanged(new DataEventBuffer(Collections.singletonList(event)));
                    }
                });
            }
            return ready(new DataItemResult() {
                @Override
                public Status getStatus() {
                    return SUCCESS;
                }
            });
        }

        @Override
        public PendingResult<GetFdForAssetResult> getFdForAsset(GoogleApiClient client, final Asset asset) {
            return ready(new GetFdForAssetResult() {
                @Override
                public InputStream getInputStream() {
                    return new ByteArrayInputStream(asset.data);
                }

                @Override
                public Status getStatus() {
                    return SUCCESS;
                }
            });
        }
    };

    private interface Delivery {
        void to(WearableListenerService listener);
    }

    /** Hands the event, on the data layer's thread, to every listener service but the sender's. */
    private static void deliver(final Context sender, final Delivery delivery) {
        post(new Runnable() {
            @Override
            public void run() {
                for (WearableListenerService listener : listenerServices(sender)) {
                    if (listener.getClass() != sender.getClass()) {
                        delivery.to(listener);
                    }
                }
            }
        });
    }

    /** Drops the kept items and listener services when another application uses the data layer. */
    private static synchronized void forApplication(Context context) {
        if (listenersApplication != context.getApplicationContext()) {
            listeners.clear();
            synchronized (items) {
                items.clear();
            }
            listenersApplication = context.getApplicationContext();
        }
    }

    /** The app's BIND_LISTENER services, created on first use. Called on the data layer's thread. */
    private static List<WearableListenerService> listenerServices(Context context) {
        Intent intent = new Intent(WearableListenerService.BIND_LISTENER_INTENT_ACTION);
        intent.setPackage(context.getPackageName());
        List<WearableListenerService> result = new ArrayList<WearableListenerService>();
        forApplication(context);
        for (ResolveInfo info : context.getPackageManager().queryIntentServices(intent, 0)) {
            String name = info.serviceInfo.name;
            WearableListenerService listener = listeners.get(name);
            if (listener == null) {
                try {
                    listener = (WearableListenerService) Class.forName(name, true, context.getClassLoader()).newInstance();
                } catch (Exception e) {
                    throw new IllegalStateException("Cannot create listener service " + name, e);
                }
                listener.attach(context.getApplicationContext());
                listener.onCreate();
                listeners.put(name, listener);
            }
            result.add(listener);
        }
        return result;
    }
}
