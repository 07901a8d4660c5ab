/*
 * Observer that redraws the whole home status panel each time its LiveData emits; the texts shown
 * come from fields captured at construction, not from the emitted value. Nothing runs unless the
 * fragment still has an activity. In order, it sets row texts and sp sizes, colors and blinks the
 * state and message rows, derives the status badge from PTTClientApplication flags, sizes the
 * state, PTT and mode rows, colors the mode row by its first two letters, and finally has the
 * fragment refresh its battery warning.
 */
package app.ui.home;

import app.ui.DispatchRunnable;

import android.content.Context;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.lifecycle.Observer;

import app.compat.CompatUtils;
import app.dni.DniUtils;
import app.encryption.EncryptionChoice;
import app.encryption.EncryptionPlan;
import app.ptt.DeviceProfile;
import app.util2.AppUtils;

import net.jalrimex.android.pttclient.PTTClientApplication;
import net.jalrimex.android.pttclient.ui.home.HomeFragment;

import solver.EncryptionMode;

/** Refreshes the home screen's status views whenever the observed value changes. */
public final class HomeStatusUpdater implements Observer {
  public final HomeFragment fragment;
  public final TextView nameView;
  public final String nameText;
  /**
   * Supplies smallTextSize, textSize, largeTextSize and dniTextSize, all passed to
   * setTextSize(float) and so treated as sp.
   */
  public final DeviceProfile textSizes;
  public final TextView labelView;
  public final String labelText;
  public final TextView timeView;
  public final String timeText;
  public final TextView stateView;
  public final String stateText;
  /**
   * When both flags are set, connecting wins: it is tested first and shows the red blink.
   */
  public final boolean connecting;
  public final boolean connected;
  public final TextView pttView;
  public final String pttKey;
  public final TextView idView;
  public final String idText;
  public final TextView channelView;
  public final String channelText;
  public final TextView signalView;
  public final String signalText;
  public final TextView chatView;
  public final String chatText;
  public final TextView micView;
  public final String micText;
  public final TextView speakerView;
  public final String speakerText;
  public final TextView blankView;
  public final TextView messageView;
  public final String messageText;
  public final boolean blinkMessage;
  public final TextView statusBadge;
  public final TextView modeView;
  public final String modeText;

  public HomeStatusUpdater(
      HomeFragment fragment, TextView nameView, 
      String nameText, DeviceProfile textSizes,
      TextView labelView, String labelText, 
      TextView timeView, String timeText,
      TextView stateView, String stateText, 
      boolean connecting, boolean connected,
      TextView pttView, String pttKey, 
      TextView idView, String idText,
      TextView channelView, String channelText,
      TextView signalView, String signalText, 
      TextView chatView, String chatText,
      TextView micView, String micText, 
      TextView speakerView, String speakerText,
      TextView blankView, TextView messageView, 
      String messageText, boolean blinkMessage,
      TextView statusBadge, TextView modeView, 
      String modeText) {
    this.fragment=fragment;
    this.nameView=nameView;
    this.nameText=nameText;
    this.textSizes=textSizes;
    this.labelView=labelView;
    this.labelText=labelText;
    this.timeView=timeView;
    this.timeText=timeText;
    this.stateView=stateView;
    this.stateText=stateText;
    this.connecting=connecting;
    this.connected=connected;
    this.pttView=pttView;
    this.pttKey=pttKey;
    this.idView=idView;
    this.idText=idText;
    this.channelView=channelView;
    this.channelText=channelText;
    this.signalView=signalView;
    this.signalText=signalText;
    this.chatView=chatView;
    this.chatText=chatText;
    this.micView=micView;
    this.micText=micText;
    this.speakerView=speakerView;
    this.speakerText=speakerText;
    this.blankView=blankView;
    this.messageView=messageView;
    this.messageText=messageText;
    this.blinkMessage=blinkMessage;
    this.statusBadge=statusBadge;
    this.modeView=modeView;
    this.modeText=modeText;
  }

  @Override
  public final void onChanged(Object value) {
    final String displayText=(String)value;
    final FragmentActivity activity=this.fragment.getActivity();
    // getActivity() returns null once the fragment is detached; every later step casts the
    // activity's application or resolves theme colors from it, so a late emission does nothing.
    if(activity!=null) {
      this.nameView.setText(this.nameText);
      // setTextSize(float) takes sp, so profile values are used as sp sizes; name and speaker get
      // one less than smallTextSize.
      this.nameView.
        setTextSize(this.textSizes.smallTextSize-1);
      this.labelView.setText(this.labelText);
      this.timeView.setText(this.timeText);
      this.stateView.setText(this.stateText);
      final PTTClientApplication app=
        (PTTClientApplication)activity.getApplication();
      // Connecting shows red text (0xFFFF0000) fading between full and 30% alpha every 400 ms;
      // repeat mode 2 is REVERSE and count -1 is INFINITE, so it pulses until cleared.
      if(this.connecting) {
        this.stateView.setTextColor(-65536);
        final Animation blinkAnim=
          (Animation)new AlphaAnimation
              (1.0f,0.3f);
        blinkAnim.setDuration(400L);
        blinkAnim.setStartOffset(0L);
        blinkAnim.setRepeatMode(2);
        blinkAnim.setRepeatCount(-1);
        this.stateView.startAnimation((Animation)blinkAnim);
      }
      else {
        // The same view is reused across emissions, so an earlier connecting blink must be stopped
        // here.
        this.stateView.clearAnimation();
        // Yellow (0xFFFFFF00) needs both the connected flag and a state text of exactly CONNECTED;
        // any other case uses the theme color.
        if(this.connected&&"CONNECTED".
          equals(this.stateText)) {
          this.stateView.setTextColor(-256);
        }
        else {
          this.stateView.
          setTextColor(HomeFragment.
            resolveThemeColor(activity,
            2130969456));
        }
      }
      // The PTT row shows the name the fragment resolves for pttKey; the same lookup runs again
      // later to choose its size.
      this.pttView.setText(
        this.fragment.resolveSystemName(this.pttKey));
      this.idView.setText(this.idText);
      this.channelView.setText(this.channelText);
      this.signalView.setText(this.signalText);
      this.chatView.setText(this.chatText);
      this.micView.setText(this.micText);
      this.speakerView.setText(this.speakerText);
      this.speakerView.
        setTextSize(this.textSizes.smallTextSize-1);
      this.blankView.setText("");
      this.blankView.setTextSize(
        this.textSizes.smallTextSize);
      this.messageView.setText(this.messageText);
      // The message is 2 sp below textSize, so 18 gives 16.
      this.messageView.setTextSize(
        this.textSizes.textSize-2);
      // A nonempty message is black on yellow, and blinks between full and 20% alpha every 500 ms
      // when blinkMessage is set; an empty one clears any blink and restores the theme colors. A
      // null messageText throws here.
      if(this.messageText.length()>0) {
        this.messageView.setBackgroundColor(-256);
        this.messageView.setTextColor(-16777216);
        if (this.blinkMessage) {
          Animation blinkAnim = (Animation)
            new AlphaAnimation(1.0f, 0.2f);
          blinkAnim.setDuration((long) 500);
          blinkAnim.setStartOffset(0L);
          blinkAnim.setRepeatMode(2);
          blinkAnim.setRepeatCount(-1);
          this.messageView.
            startAnimation((Animation) blinkAnim);
        }
        else {
          this.messageView.clearAnimation();
        }
      }
      else {
        this.messageView.clearAnimation();
        this.messageView.setBackgroundColor(HomeFragment.
          resolveThemeColor(activity, 2130969450));
        this.messageView.setTextColor(HomeFragment.
          resolveThemeColor(activity, 2130969456));
      }
      {
        final PTTClientApplication ctx2=
            (PTTClientApplication)
              activity.getApplication();
        final Context safe2=this.fragment.requireContext();
        // invalidId from the application is used as a text color for badge cases 0 and 2 and for
        // highlighted labels.
        final int nonselsel=
          ctx2.invalidId;
        final String callLabel=
          safe2.getString(2131886288);
        String idLabel = null;
        String chan2=null;
        // Each lookup has its own try so a failure leaves only that label null. chan2 and idLabel
        // both look up selectedChannel: chan2 is compared with the key id, idLabel is shown as a
        // label.
        try {
          chan2=ctx2.getVoiceController()
              .lookupLabel(ctx2.selectedChannel);
        }
        catch(Exception ignored){}
        String peerLabel = null;
        try {
          peerLabel=ctx2.getVoiceController()
              .lookupLabel(ctx2.peerId);
        }
        catch (Exception ignored){}
        {
          try {
            idLabel=ctx2.getVoiceController()
                .lookupLabel(ctx2.selectedChannel);
          }
          catch (Exception ignored) {}
          // A null key id becomes empty so the later length and equalsIgnoreCase calls cannot
          // throw.
          String txBadgeLabel = ctx2.rxGroupKeyId;
          if(txBadgeLabel==null) txBadgeLabel = "";
          final Boolean on = Boolean.TRUE;
          // Calling equals on Boolean.TRUE makes a null flag count as false instead of throwing on
          // unboxing.
          final boolean pttCard=
            on.equals(ctx2.pttActive)
              ||on.equals(ctx2.alertActive);
          final boolean autoAnsOn=
            on.equals(ctx2.autoAnswer);
          AppUtils.extractDigits(
            ctx2.getDni()!=null?ctx2.getDni():"");
          final boolean banner=ctx2.alertPending;
          final boolean watcher=ctx2.sendPending;
          final boolean startScreen=ctx2.rxDecodeFailed;
          final boolean waitStart=ctx2.pendingStart;
          // The own DNI counts only if its digits number exactly 16 and pass DniUtils.isValidDni;
          // a null DNI gives false.
          final boolean isSelfis;
          {
            final String dni=ctx2.getDni();
            boolean ok = false;
            if(dni!=null) {
              final String digits = AppUtils.extractDigits(dni);
              ok = (digits.length()==16)&&
                   DniUtils.isValidDni(digits);
            }
            isSelfis = ok;
          }
          final boolean autoP;
          {
            // Needs auto-answer on and rxMode exactly "P", then a valid 16-digit DNI in lastPeer,
            // falling back to the own DNI; for example a 12-digit lastPeer with a valid own DNI
            // still gives true.
            boolean ok=false;
            if(on.equals(ctx2.autoAnswer)) {
              String cs=ctx2.rxMode;
              if(cs!=null) {
                if("P".equals(cs)) {
                  String raw=ctx2.lastPeer;
                  if(raw==null) raw="";
                  cs=AppUtils.extractDigits(raw);
                  if(cs.length()==16&&DniUtils.isValidDni(cs)) {
                    ok = true;
                  } else {
                    String mm=ctx2.getDni();
                    if (mm != null) {
                      mm=AppUtils.extractDigits(mm);
                      ok=(mm.length()==16)&&
                         DniUtils.isValidDni(mm);
                    }
                  }
                }
              }
            }
            autoP=ok;
          }
          final boolean callSel;
          {
            // True when rxMode begins with G or B in either case; null or empty gives false.
            final String art1=ctx2.rxMode;
            boolean b=false;
            if(art1!=null&&art1.length()!=0) {
              final char c=art1.charAt(0);
              b=c=='G'||c=='g'||c=='B'||c=='b';
            }
            callSel=b;
          }
          // Branches are tried in order and the first match wins: auto-answer with autoP gives
          // mode 1; a PTT or alert card without a valid own DNI, with an alert pending and no send
          // pending gives mode 2; auto-answer with callSel chooses by decode failure, then key id,
          // pending start, channel label, else mode 3; otherwise a valid own DNI gives 1, a peer
          // label gives 4, and anything else 3.
          EncryptionChoice res;
          if(autoAnsOn&&autoP) {
            res=new EncryptionChoice(1,"",true,false,false);
          } else if(pttCard&&!isSelfis&&banner&&!watcher) {
            res=new EncryptionChoice(2,"",false,false,true);
          } else if(autoAnsOn&&callSel) {
            if(startScreen) {
              res=new EncryptionChoice(2,"",false,false,true);
            } else if(txBadgeLabel.length()>0) {
              final boolean m=
                (chan2!=null)&&
                txBadgeLabel.equalsIgnoreCase(chan2);
              res=new EncryptionChoice
                  (4,txBadgeLabel,false,m,false);
            } else if(waitStart) {
              res=new EncryptionChoice(1,"",true,false,false);
            } else if(idLabel!=null&&
              idLabel.length()>0) {
              res=new EncryptionChoice
                  (4,idLabel,true,false,false);
            } else {
              res=new EncryptionChoice(3,"",true,false,false);
            }
          } else if(isSelfis) {
            res=new EncryptionChoice(1,"",true,false,false);
          } else if(peerLabel!=null&&
            peerLabel.length()!=0) {
            res=new EncryptionChoice
                (4,peerLabel,true,false,false);
          } else {
            res=new EncryptionChoice(3,"",true,false,false);
          }
          EncryptionPlan plan;
          // The switch uses the index EncryptionMode.indexOf returns, not res.mode itself. Cases 0
          // and 2 show fixed strings in the invalidId color, case 1 shows callLabel in red with
          // the choice's blink, and the default shows the choice's label.
          switch(EncryptionMode.indexOf(res.mode)) {
            case 0:
              plan=new EncryptionPlan(
                  safe2.getString(2131886287),
                  nonselsel,false);
              break;
            case 1:
              plan=new EncryptionPlan
                  (callLabel,-65536,res.blink);
              break;
            case 2:
              plan=new EncryptionPlan
                  (safe2.getString(2131886286),
                      nonselsel,false);
              break;
            default:
              // highlight is checked before matched, so a choice with both uses the invalidId
              // color; matched gives green (0xFF00FF00), otherwise yellow.
              if(res.highlight) {
                plan=new EncryptionPlan
                    (res.label,nonselsel,false);
              } else if(res.matched) {
                plan=new EncryptionPlan
                    (res.label,-16711936,false);
              } else {
                plan=new EncryptionPlan
                    (res.label,-256,false);
              }
              break;
          }
          this.statusBadge.setText(plan.text);
          // 17 is Gravity.CENTER.
          this.statusBadge.
            setGravity(17);
          this.statusBadge.
            setTextColor(plan.color);
          this.statusBadge.setBackgroundColor
            (HomeFragment.resolveThemeColor(
              activity,2130969450));
          // This is never below 12, so textSize 10 gives 12 and 18 gives 16.
          int dm2 =
              Math.max(
                  12,
                  this.textSizes.textSize
                      -2);
          CompatUtils.
            setAutoSizeUniform(
                this.statusBadge,8,dm2);
          // A blinking plan fades between full and 25% alpha every 350 ms, reversing, until
          // cleared; otherwise any earlier badge blink is stopped.
          if(plan.blink) {
            final Animation a=
                (Animation)new
                    AlphaAnimation(1.0f,0.25f);
            a.setDuration(350L);
            a.setStartOffset(0L);
            a.setRepeatMode(2);
            a.setRepeatCount(-1);
            this.statusBadge.
                startAnimation(a);
          } else {
            this.statusBadge.
                clearAnimation();
          }
        }
      }
      // State texts over 10 characters use smallTextSize, so an 11-character text gets the small
      // size and a 10-character one textSize.
      if(this.stateText.length()>10) {
        this.stateView.setTextSize(this.textSizes.smallTextSize);
      }
      else {
        this.stateView.setTextSize(this.textSizes.textSize);
      }
      // The PTT row is sized by the length of the resolved name, not of pttKey.
      if(this.fragment.resolveSystemName(this.pttKey).length()>10) {
        this.pttView.setTextSize(this.textSizes.smallTextSize);
      }
      else {
        this.pttView.setTextSize(this.textSizes.textSize);
      }
      // textSize but never below 12, so a textSize of 9 gives 12.
      int dm0=Math.max(12,this.textSizes.textSize);
      CompatUtils.setAutoSizeUniform(this.pttView,10,dm0);
      this.modeView.setTextSize(this.textSizes.textSize);
      {
        final Fragment f=this.fragment;
        // getContext() returns null once detached; the mode row then keeps its previous text and
        // scroll settings.
        if(f.getContext()!=null) {
          String placeholder=f.getResources().getString(2131886260);
          String textNow=this.modeText;
          // Any text other than the placeholder is shown once, centered on one ellipsized line;
          // selection and horizontal scrolling are turned off first so an earlier marquee stops.
          if(!placeholder.equals(textNow)) {
            this.modeView.setSelected(false);
            this.modeView.setEllipsize(TextUtils.TruncateAt.END);
            this.modeView.setHorizontallyScrolling(false);
            this.modeView.setMarqueeRepeatLimit(0);
            this.modeView.setSingleLine(true);
            this.modeView.setMaxLines(1);
            this.modeView.setText(textNow);
            this.modeView.setGravity(17);
          }
          else {
            // The placeholder instead scrolls as a marquee with no repeat limit (-1).
            this.modeView.setSingleLine(true);
            this.modeView.setMaxLines(1);
            this.modeView.setHorizontallyScrolling(true);
            this.modeView.setEllipsize(TextUtils.TruncateAt.MARQUEE);
            this.modeView.setMarqueeRepeatLimit(-1);
            // Repeat the text with wide gaps so the marquee keeps scrolling
            StringBuilder sb=new StringBuilder();
            // Eight copies with 72 spaces between neighbours, so 7 gaps: the text is 8 times the
            // placeholder length plus 504 characters.
            int repeats = 8;
            int i=0;
            while(i<repeats) {
              if(i>0) {
                final int spaces=72;
                int k=0;
                while(k<spaces) { sb.append(' '); k++; }
              }
              sb.append(placeholder);
              i++;
            }
            this.modeView.setText(sb.toString());
            // post queues the runnable on the view's UI thread, so it runs after this update has
            // returned.
            this.modeView.post(new DispatchRunnable(4,this.modeView));
          }
        }
      }
      // textSize but never below 10, so 8 gives 10.
      int dm1=Math.max(10,this.textSizes.textSize);
      CompatUtils.setAutoSizeUniform(this.idView,8,dm1);
      final DisplayMetrics dm=
        this.fragment.getResources().getDisplayMetrics();
      Math.max(10,Math.round(this.labelView.getTextSize()/dm.scaledDensity));
      // A channel text holding a valid 16-digit DNI gets dniTextSize as its size, otherwise
      // largeTextSize.
      final String dni=AppUtils.extractDigits(this.channelText);
      final boolean complete=
        (dni.length()==16)&&DniUtils.isValidDni(dni);
      this.signalView.setTextSize(this.textSizes.textSize);
      TextView tv=this.channelView;
      float ts=complete?(float)this.textSizes.dniTextSize:
        (float)this.textSizes.largeTextSize;
      tv.setTextSize(ts);
      this.chatView.setTextSize(this.textSizes.textSize);
      this.micView.setTextSize(this.textSizes.textSize);
      // Only the first two characters select the coloring; null or shorter text becomes EX, which
      // matches none of TX, RX or VO and falls through to the string checks.
      String ms=this.modeText;
      if(ms!=null&&ms.length()>=2) {
        ms=ms.substring(0,2);
      }
      else {
        ms="EX";
      }
      // TX and VO use the same rule: theme colors with no alert pending, otherwise white text on
      // blue when a send is pending and on red when not.
      if(ms.equals("TX")) {
        final PTTClientApplication a=(PTTClientApplication)activity.getApplication();
        if(!a.alertPending) {
          this.modeView.setBackgroundColor(HomeFragment.resolveThemeColor(activity,2130969450));
          this.modeView.setTextColor(HomeFragment.resolveThemeColor(activity,2130969456));
        }
        else {
          boolean isP=a.sendPending;
          this.modeView.setBackgroundColor(isP?-16776961:-65536);
          this.modeView.setTextColor(-1);
        }
      }
      else if(ms.equals("RX")) {
        final PTTClientApplication a=(PTTClientApplication)activity.getApplication();
        // RX is white on blue when a start is pending or the socket has started, else white on
        // red, whatever the alert state.
        boolean bg=a.pendingStart||a.socketStarted;
        this.modeView.setBackgroundColor(bg?-16776961:-65536);
        this.modeView.setTextColor(-1);
      }
      else if(ms.equals("VO")) {
        final PTTClientApplication a=(PTTClientApplication)activity.getApplication();
        if(!a.alertPending) {
          this.modeView.setBackgroundColor(
            HomeFragment.resolveThemeColor(activity,2130969450)
          );
          this.modeView.setTextColor(
            HomeFragment.resolveThemeColor(activity,2130969456)
          );
        }
        else {
          boolean isP=a.sendPending;
          this.modeView.setBackgroundColor(isP?-16776961:-65536);
          this.modeView.setTextColor(-1);
        }
      }
      else if(activity.getString(2131886259).equals(this.modeText)) {
        this.modeView.setBackgroundColor(
          HomeFragment.resolveThemeColor(activity,2130969450)
        );
        this.modeView.setTextColor(-16776961);
      }
      else {
        this.modeView.setBackgroundColor(
          HomeFragment.resolveThemeColor(activity,2130969450)
        );
        this.modeView.setTextColor(
          HomeFragment.resolveThemeColor(activity,2130969456)
        );
      }
      // Called on every emission, after the panel update, with the fragment's current binding.
      this.fragment.updateBatteryWarning(this.fragment.binding);
    }
  }
}
