/*
 * Builds the result Intent that the screen-capture prompt would return, so tests can answer
 * RecordingActivity's request and the app gets a MediaProjection. data first installs a compat
 * delegate that reports every change enabled except the one its inline comment names. It then
 * wraps a dynamic proxy of the hidden IMediaProjection interface in a Binder and stores the binder
 * under the projection extra. The delegate stays in place for the rest of the process, or until
 * another one replaces it.
 */
package screen.capture.video.screenrecorder;

import android.compat.Compatibility;
import android.content.Intent;
import android.media.projection.MediaProjectionManager;
import android.os.Binder;
import android.os.Bundle;
import android.os.IInterface;

import java.lang.reflect.Proxy;

/**
 * The system's part of a screen-capture grant: the result data of the capture prompt, whose binder
 * hands out a working (hidden) IMediaProjection, so that MediaProjectionManager.getMediaProjection
 * gives a MediaProjection under Robolectric. Robolectric enables every compat change; the platform asks a
 * projection for a callback before capture only from target 34 on, and the app targets 28.
 */
public final class ProjectionGrant {

    public static Intent data() throws ClassNotFoundException {
        // Replaces the process-wide compat delegate; every other change is still reported as
        // enabled.
        Compatibility.setBehaviorChangeDelegate(new Compatibility.BehaviorChangeDelegate() {
            @Override
            public boolean isChangeEnabled(long changeId) {
                return changeId != 269849258L; // MediaProjection.MEDIA_PROJECTION_REQUIRES_CALLBACK
            }
        });
        // The interface is hidden from the SDK, so it is loaded by name; where it is absent,
        // forName throws ClassNotFoundException.
        Class<?> type = Class.forName("android.media.projection.IMediaProjection");
        final Object projection = Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type},
                (proxy, method, args) -> {
                    // Every call on the proxy succeeds with a default value: true for boolean, 0
                    // for int and long, and null for everything else, including void.
                    Class<?> r = method.getReturnType();
                    if (r == boolean.class) return true;
                    if (r == int.class) return 0;
                    if (r == long.class) return 0L;
                    return null;
                });
        Binder binder = new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                return (IInterface) projection;
            }
        };
        Bundle extras = new Bundle();
        extras.putBinder(MediaProjectionManager.EXTRA_MEDIA_PROJECTION, binder);
        return new Intent().putExtras(extras);
    }
}
