package session;

import app.core.AppContextHolder;

/** The application's base type as the service sees it; PTTClientApplication is the one application class. */
public abstract class PttApplicationBase extends AppContextHolder {
}
