package servicecore;

import android.os.Binder;

import net.jalrimex.ptt.core.android.service.SocketService;

// What SocketService.onBind returns: the running service itself.
public final class SocketBinder extends Binder {

    public final SocketService service;

    public SocketBinder(SocketService service) {
        this.service = service;
    }
}
