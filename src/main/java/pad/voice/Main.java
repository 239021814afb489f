/*
 * Drives a single-screen phone remote that dictates speech or sends shortcut keys and text to a
 * paired computer. Recording starts in begin() with one of three engines chosen by the engine
 * field. Results land in recognized(), which writes the draft and forwards the text with send()
 * once the computer has answered a 'begin' request with a token. All traffic to the receiver goes
 * through request(), which runs on one worker thread and posts replies back to the UI handler,
 * where they update connection state and the shortcut grid. The counters generation and
 * focusSession let late callbacks from cancelled recordings and requests be ignored, and a
 * three-second poll keeps status current while the activity is resumed.
 */
package pad.voice;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.LocaleManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.hardware.Camera;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.LocaleList;
import android.os.Looper;
import android.speech.RecognitionListener;
import android.speech.RecognizerIntent;
import android.speech.SpeechRecognizer;
import android.text.Editable;
import android.text.InputType;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.view.Gravity;
import android.view.HapticFeedbackConstants;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.WindowInsetsController;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.net.NetworkInterface;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import javax.net.SocketFactory;

import org.json.JSONObject;

import static android.view.ViewGroup.LayoutParams.MATCH_PARENT;
import static android.view.ViewGroup.LayoutParams.WRAP_CONTENT;

public class Main extends Activity {
    /**
     * Icon names indexed by built-in key id. refresh() uses the generic "key" icon for ids at or
     * beyond defaults.length, so this array is only read for built-in ids.
     */
    final String[] icons = {"undo","return","send","cancel","plus","paste","swap","phrase","all"};
    /**
     * Worker replies, local recorder callbacks and the poll are all posted here, so the fields
     * they change are updated on the UI thread.
     */
    final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * A single thread, so requests run one at a time in submission order; onDestroy interrupts it.
     */
    final ExecutorService worker = Executors.newSingleThreadExecutor();
    /**
     * Built-in key table, each row {label, action}. It is filled by loadLabels() from
     * attachBaseContext, before onCreate reads it.
     */
    String[][] defaults;
    SharedPreferences pref;
    SpeechRecognizer speech;
    /**
     * Non-null while the local recorder runs; with speech it decides listening().
     */
    Offline local;
    Camera camera;

    LinearLayout page, dock, grid;
    Button cancelRecording, options, more, editKeys, enter, pairAction; TextView status, device, profile;
    Button mic; Dialog scanner; EditText draft; AlertDialog settingsDialog; Runnable updateSettings;
    /**
     * Theme colours are set by palette(). engine is 0, 1 or 2, matching the engines array and the
     * settings RadioButton ids 100 to 102.
     */
    int bg, card, ink, muted, accent, border, mint, warn, live, engine;
    /**
     * waiting blocks new actions while a send or transcription is in flight. ready means the
     * system recognizer has reported onReadyForSpeech, so stopListening may be called.
     */
    boolean night, active, connected, editing, waiting, polling, whisperReady, ready;
    /**
     * hold selects press-and-hold mic handling. released records whether the finger has lifted, so
     * an auto-send result can wait for release. awaitingFocus is true between the 'begin' request
     * and its reply.
     */
    boolean supportsSubmit, windows, windowsWhisper, stopRequested, hold, awaitingFocus, leftSide, autoSend, released, expanded;
    /**
     * pendingVoice holds recognized text until the focus reply or mic release, and while non-null
     * it blocks begin, send, settings and pairMenu. focusError is the message shown when no token
     * arrived.
     */
    String pendingVoice, focusError;
    /**
     * pair is the stored pairing string, empty when unpaired. app is the desktop app last reported
     * by the receiver. group is the preference prefix of the shortcut profile shown. token is the
     * one-shot value from a 'begin' reply that binds the next dictation send.
     */
    String pair = "", app = "", group = "", token;
    boolean automatic;
    /**
     * generation rises on each begin() and finishSpeech(), so recognizer and timeout callbacks
     * holding an older value return early. focusSession does the same for 'begin' replies and is
     * bumped by cancelVoice().
     */
    int generation, focusSession;
    String[] engines;
    /**
     * Display order of built-in keys by id. For example Send, id 2, is shown sixth, after Paste,
     * Cancel and New chat.
     */
    final int[] originalOrder = {0, 1, 5, 3, 4, 2, 6, 7, 8};
    /**
     * Every 3 s while active, sends a 'status' request if paired and idle. polling prevents
     * overlapping polls and is cleared in the reply callback. The poll reschedules itself even
     * when it skips, until onPause removes it.
     */
    final Runnable poll = new Runnable() { public void run() {
        if (!active) return;
        if (!polling && !pair.isEmpty() && !waiting && !listening()) {
            polling=true; request("status", "", null, result -> polling=false);
        }
        ui.postDelayed(this, 3000);
    }};
    /**
     * Chooses day or night colours from the current uiMode and matches the system bars to the page
     * background. On API 30+ the mask equals the flags, so night mode clears them and day mode
     * sets them.
     */
    void palette() {
        night = (getResources().getConfiguration().uiMode&Configuration.UI_MODE_NIGHT_MASK)==Configuration.UI_MODE_NIGHT_YES;
        bg=night?0xFF101218:0xFFF3F5FA; card=night?0xFF1D212C:0xFFFFFFFF; ink=night?0xFFF4F6FF:0xFF171E30;
        muted=night?0xFFABB4CA:0xFF57637B; accent=night?0xFF9FB7FF:0xFF294FC2; border=night?0xFF303645:0xFFDCE2EF;
        mint=night?0xFF70E3C1:0xFF00725B; warn=night?0xFFFFBF83:0xFF98460B; live=0xFFBB3348;
        if (Build.VERSION.SDK_INT>=30) getWindow().getInsetsController().setSystemBarsAppearance(night?0:WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS|WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS,WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS|WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
        else getWindow().getDecorView().setSystemUiVisibility(night?0:View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR|View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        getWindow().setStatusBarColor(bg); getWindow().setNavigationBarColor(bg);
    }
    /**
     * Rebuilds the localized default key table and engine names; attachBaseContext calls it right
     * after Language.load. An action starting with a text prefix is a phrase, not a key chord.
     */
    void loadLabels() {
        defaults=new String[][]{{Language.tr("撤销","Undo"),"Cmd+Z"},{Language.tr("换行","New line"),"Shift+Enter"},{Language.tr("发送","Send"),"Enter"},{Language.tr("取消","Cancel"),"Esc"},{Language.tr("新会话","New chat"),"Cmd+N"},{Language.tr("粘贴","Paste"),"Cmd+V"},{Language.tr("切换应用","Switch apps"),"Cmd+Tab"},{Language.tr("继续","Continue"),Language.tr("文本:继续执行，完成后验证。","text:Continue, then verify the result.")},{Language.tr("全选","Select all"),"Cmd+A"}};engines=new String[]{Language.tr("Vosk Small · 手机离线中文","Vosk Small · Offline Chinese"),Language.tr("系统语音识别","System dictation"),Language.tr("WhisperKit · Mac 离线","WhisperKit · Offline on Mac")};
    }
    /**
     * listening() is true while either recognizer is active; expand() switches between the
     * three-key view and the full grid.
     */
    void expand(boolean value){expanded=value;refresh();} boolean listening(){return speech!=null||local!=null;}
    /**
     * Converts dp to pixels with rounding; for example 16 dp at density 2.625 gives 42 px.
     */
    int dp(int value){return Math.round(value*getResources().getDisplayMetrics().density);}
    /**
     * Only the card colour gets a border, at least 1 px wide so it still shows at low density.
     */
    GradientDrawable shape(int color){GradientDrawable s=new GradientDrawable();s.setColor(color);s.setCornerRadius(dp(16));if(color==card)s.setStroke(Math.max(1,dp(1)),border);return s;}
    /**
     * The white shape is only the ripple mask bounding the ripple; it is not drawn.
     */
    void skin(View view,int color){view.setBackground(new RippleDrawable(ColorStateList.valueOf(night?0x33FFFFFF:0x22092369),shape(color),shape(0xFFFFFFFF)));}
    Symbol icon(String name,int color,int size){return new Symbol(name,color,dp(size),dp(size));}
    LinearLayout row(){LinearLayout item=new LinearLayout(this);item.setGravity(Gravity.CENTER_VERTICAL);page.addView(item,MATCH_PARENT,WRAP_CONTENT);return item;}
    /**
     * Children of the page fill its width. Children of a row start at zero width and share it
     * equally by weight 1. A minimum height of 0 or less leaves the view's own minimum.
     */
    void add(LinearLayout parent,View view,int minimumHeight){LinearLayout.LayoutParams params=new LinearLayout.LayoutParams(parent==page?MATCH_PARENT:0,WRAP_CONTENT,parent==page?0:1);params.setMargins(dp(4),dp(4),dp(4),dp(4));parent.addView(view,params);if(minimumHeight>0)view.setMinimumHeight(dp(minimumHeight));}
    /**
     * Sets a fixed dp width, or wrap-content for a negative value, and removes the weight so the
     * view stops sharing the row.
     */
    void fit(View view,int width){LinearLayout.LayoutParams params=(LinearLayout.LayoutParams)view.getLayoutParams();params.width=width<0?WRAP_CONTENT:dp(width);params.weight=0;}
    TextView label(LinearLayout parent,String text,int size,int color){TextView item=new TextView(this);item.setText(text);item.setTextSize(size);item.setTextColor(color);add(parent,item,-1);return item;}
    Button button(LinearLayout parent,String text,int minimumHeight,View.OnClickListener click){Button item=new Button(this);item.setAllCaps(false);item.setText(text);item.setTextSize(15);item.setTextColor(ink);item.setStateListAnimator(null);item.setMinimumWidth(0);item.setMinWidth(0);item.setMinHeight(dp(minimumHeight));item.setPadding(dp(6),dp(4),dp(6),dp(4));item.setGravity(Gravity.CENTER);skin(item,card);item.setOnClickListener(click);add(parent,item,minimumHeight);return item;}
    /**
     * Colour 0 gives a transparent fill under the ripple, so the button reads as a text link.
     */
    Button link(LinearLayout parent,String text,View.OnClickListener click){Button item=button(parent,text,48,click);skin(item,0);item.setTextColor(accent);fit(item,-1);return item;}
    void note(String text){status.setText(text);} void toast(String text){Toast.makeText(this,text,Toast.LENGTH_LONG).show();}
    /**
     * ownStatus is computed before connected changes because hint() depends on it, so only a
     * status line still showing the old hint is replaced and action messages stay visible. An open
     * settings dialog is refreshed so its transcription note follows the new state.
     */
    void connection(boolean ok,String text){boolean ownStatus=status!=null&&hint().equals(status.getText().toString());connected=ok;if(ownStatus)note(hint());if(settingsDialog!=null&&settingsDialog.isShowing())updateSettings.run();device.setText(text.replace("○  ",""));device.setTextColor(ok?mint:(pair.isEmpty()?muted:warn));device.setCompoundDrawables(icon("mac",device.getCurrentTextColor(),21),null,null,null);pairAction.setText(pair.isEmpty()?Language.tr("配对电脑","Pair computer"):(ok?Language.tr("管理","Manage"):Language.tr("重新配对","Pair again")));}
    /**
     * Runs when the pairing or receiver platform changes. It closes settings, cancels any
     * recording, falls back from desktop transcription to engine 0, turns auto-send off, and tells
     * the user which of these changed.
     */
    void resetDesktopOptions(){if(settingsDialog!=null)settingsDialog.dismiss();cancelVoice();if(engine==2){engine=0;toast(Language.tr("配对已变更。已切换为手机离线中文识别，请在设置中重新选择电脑转写。","Pairing changed. Using offline Chinese. Select desktop transcription again in Settings."));}else if(autoSend)toast(Language.tr("配对已变更，已关闭自动回车。","Pairing changed. Auto-send is now off."));autoSend=false;}
    /**
     * Persists receiver-related choices, then re-lays out the dock because autoSend decides
     * whether the Send key shows.
     */
    void saveReceiver(){pref.edit().putString("pair",pair).putBoolean("windows",windows).putBoolean("autoSend",autoSend).putInt("engine",engine).apply();layoutDock();}
    /**
     * A reply without an 'app' field counts as no receiver and clears all three capability flags.
     * If the reported platform disagrees with windows, for example "windows" while windows is
     * false, desktop options are reset before the flag flips and is saved. Desktop transcription
     * counts as ready only on a non-Windows receiver or one reporting the checked whisperEngine
     * value.
     */
    void receiverStatus(JSONObject result){boolean changed=result!=null&&result.has("app")&&windows!="windows".equalsIgnoreCase(result.optString("platform"));boolean ownStatus=hint().contentEquals(status.getText());if(changed){resetDesktopOptions();windows=!windows;}windowsWhisper=result!=null&&result.has("app")&&"whisper.cpp".equals(result.optString("whisperEngine"));whisperReady=result!=null&&result.has("app")&&(!windows||windowsWhisper)&&"1".equals(result.optString("whisper"));supportsSubmit=result!=null&&result.has("app")&&"1".equals(result.optString("submit"));if(changed)saveReceiver();else if(ownStatus)note(hint());}
    /**
     * Checks in order: connection, a Windows receiver lacking the expected engine, model ready,
     * and otherwise which model download is needed.
     */
    String whisperStatus(){if(!connected)return Language.tr("请先连接电脑","Connect a computer first");if(windows&&!windowsWhisper)return Language.tr("请更新 Windows 接收端以使用 Whisper","Update the Windows receiver to use Whisper");if(whisperReady)return Language.tr("模型已就绪","Model ready");return windows?Language.tr("请在 Windows 声键主窗口选择并下载 Whisper 模型","Choose and download a Whisper model in the Windows receiver window"):Language.tr("请在 Mac 声键菜单下载 WhisperKit 模型","Download the WhisperKit model from the Mac menu");}
    /**
     * Auto-send forces hold mode because release is what sends. Send is re-added at index 0 or 1
     * to sit left or right of the mic, and is hidden under auto-send, where release already sends.
     */
    void layoutDock(){hold=autoSend||pref.getBoolean("hold",true);dock.removeView(enter);dock.addView(enter,leftSide?0:1);enter.setVisibility(autoSend?View.GONE:View.VISIBLE);idle();refresh();note(hint());}
    CheckBox toggle(LinearLayout container,String text,boolean checked){CheckBox item=new CheckBox(this);item.setText(text);item.setMinHeight(dp(48));item.setChecked(checked);container.addView(item,MATCH_PARENT,WRAP_CONTENT);return item;}
    /**
     * Stored dictation language, "zh" or "en"; if none was saved it follows the UI language.
     */
    String speechLanguage(){return pref.getString("speechLang",Language.chinese()?"zh":"en");}
    String speechTag(){return speechLanguage().equals("zh")?"zh-CN":"en-US";}
    /**
     * Parses the saved term list afresh on each call.
     */
    Vocabulary vocabulary(){return new Vocabulary(pref.getString("vocabulary",""));}
    /**
     * Refuses to open while recording, waiting or holding a result, because Done re-lays out the
     * dock and may change the engine. Nothing is stored until Done; Cancel discards every control.
     */
    void settings(){
        if(waiting||listening()||pendingVoice!=null)return;
        ScrollView scroller=new ScrollView(this);LinearLayout list=new LinearLayout(this);list.setOrientation(LinearLayout.VERTICAL);list.setPadding(dp(22),dp(8),dp(22),dp(8));scroller.addView(list);
        // indexOf returns -1 for an unset or unknown language; max keeps the first entry selected.
        TextView languageTitle=new TextView(this);languageTitle.setText(Language.tr("界面语言","App language"));languageTitle.setTextColor(accent);list.addView(languageTitle);Spinner language=new Spinner(this);language.setId(View.generateViewId());languageTitle.setLabelFor(language.getId());ArrayAdapter<String> languages=new ArrayAdapter<>(this,android.R.layout.simple_spinner_item,Language.names());languages.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);language.setAdapter(languages);language.setSelection(Math.max(0,Language.codes.indexOf(chosenLanguage())));language.setMinimumHeight(dp(48));list.addView(language);
        TextView dictationTitle=new TextView(this);dictationTitle.setText(Language.tr("语音识别","Dictation"));dictationTitle.setTextColor(accent);list.addView(dictationTitle);
        RadioGroup source=new RadioGroup(this);list.addView(source);
        // Ids are 100 plus the engine index, so the checked id minus 100 gives the engine back.
        for(int i=0;i<engines.length;i++){RadioButton choice=new RadioButton(this);choice.setId(100+i);choice.setText(i==2&&windows?Language.tr("Whisper · Windows 离线","Whisper · Offline on Windows"):engines[i]);choice.setMinHeight(dp(46));source.addView(choice);}
        source.check(engine+100);
        TextView sourceNote=new TextView(this);sourceNote.setTextColor(muted);sourceNote.setTextSize(13);list.addView(sourceNote);
        TextView languageHeader=new TextView(this);languageHeader.setText(Language.tr("听写语言（系统和电脑）","Dictation language (system and desktop)"));languageHeader.setTextColor(accent);list.addView(languageHeader);
        RadioGroup languageGroup=new RadioGroup(this);languageGroup.setOrientation(LinearLayout.HORIZONTAL);list.addView(languageGroup);
        RadioButton chinese=new RadioButton(this),english=new RadioButton(this);chinese.setText("中文");english.setText("English");chinese.setId(301);english.setId(302);
        languageGroup.addView(chinese,new LinearLayout.LayoutParams(0,dp(48),1));languageGroup.addView(english,new LinearLayout.LayoutParams(0,dp(48),1));languageGroup.check(speechLanguage().equals("zh")?301:302);
        VocabularyEditor vocabularyEditor=new VocabularyEditor();list.addView(vocabularyEditor);
        // On Windows receivers the option is hidden, but its state still starts from autoSend and
        // is saved on Done.
        CheckBox sendOnRelease=toggle(list,Language.tr("松开自动发送（回车）","Auto-send on release (Enter)"),autoSend);if(windows)sendOnRelease.setVisibility(View.GONE);
        TextView terminalWarning=new TextView(this);terminalWarning.setText(Language.tr("在终端中，回车可能直接执行命令。","Enter may run commands in a terminal."));terminalWarning.setTextColor(warn);list.addView(terminalWarning);
        TextView sideTitle=new TextView(this);sideTitle.setText(Language.tr("发送键位置","Send button position"));sideTitle.setTextColor(accent);list.addView(sideTitle);
        RadioGroup side=new RadioGroup(this);side.setOrientation(LinearLayout.HORIZONTAL);list.addView(side);
        RadioButton left=new RadioButton(this),right=new RadioButton(this);left.setText(Language.tr("左侧","Left"));right.setText(Language.tr("右侧","Right"));left.setId(201);right.setId(202);
        side.addView(left,new LinearLayout.LayoutParams(0,dp(48),1));side.addView(right,new LinearLayout.LayoutParams(0,dp(48),1));side.check(leftSide?201:202);
        // Inverted from the stored 'hold' value: checked means tap to start and tap to stop.
        CheckBox pressToTalk=toggle(list,Language.tr("点击开始和结束录音","Tap to start and stop recording"),!pref.getBoolean("hold",true));
        CheckBox appShortcuts=toggle(list,Language.tr("跟随电脑上的应用切换快捷键","Switch shortcuts by desktop app"),automatic);
        CheckBox wake=toggle(list,Language.tr("使用时保持亮屏","Keep screen on"),pref.getBoolean("awake",false));
        // Re-runs on each engine or auto-send change, and from connection() while the dialog is
        // open. Under auto-send the side and tap-to-talk controls hide, because layoutDock hides
        // Send and forces hold. The vocabulary editor shows for desktop transcription or while its
        // text is invalid.
        updateSettings=new SettingsUpdate(this,source,sourceNote,vocabularyEditor,side,sendOnRelease,sideTitle,pressToTalk,terminalWarning);source.setOnCheckedChangeListener((group,id)->updateSettings.run());sendOnRelease.setOnCheckedChangeListener((button,checked)->updateSettings.run());updateSettings.run();
        // Done writes every control in one batch, applies keep-screen-on and re-lays out the dock.
        // The UI language is applied last because it can recreate the activity.
        settingsDialog=new AlertDialog.Builder(this).setTitle(Language.tr("声键设置","Settings")).setView(scroller).setPositiveButton(Language.tr("完成","Done"),new SettingsDone(this,source,left,sendOnRelease,appShortcuts,vocabularyEditor,chinese,pressToTalk,wake,language)).setNegativeButton(Language.tr("取消","Cancel"),null).show();
    }
    /**
     * Body of updateSettings, run through SettingsUpdate.
     */
    void updateSettingsDialog(RadioGroup source,TextView sourceNote,VocabularyEditor vocabularyEditor,RadioGroup side,CheckBox sendOnRelease,TextView sideTitle,CheckBox pressToTalk,TextView terminalWarning){int choice=source.getCheckedRadioButtonId()-100;sourceNote.setText(choice==0?Language.tr("使用手机内置中文模型。","Uses the built-in Chinese model."):(choice==1?Language.tr("系统识别服务可能联网。","System dictation may use the network."):whisperStatus()+Language.tr("。录音将加密发送到配对的电脑，在电脑上离线转写。",". Audio is encrypted and sent to the paired computer for offline transcription.")));vocabularyEditor.update(choice==2);side.setVisibility(sendOnRelease.isChecked()?View.GONE:View.VISIBLE);sideTitle.setVisibility(side.getVisibility());pressToTalk.setVisibility(sendOnRelease.isChecked()?View.GONE:View.VISIBLE);terminalWarning.setVisibility(sendOnRelease.isChecked()?View.VISIBLE:View.GONE);}
    /**
     * The Done button, through SettingsDone.
     */
    void saveSettings(RadioGroup source,RadioButton left,CheckBox sendOnRelease,CheckBox appShortcuts,VocabularyEditor vocabularyEditor,RadioButton chinese,CheckBox pressToTalk,CheckBox wake,Spinner language,DialogInterface d,int w){engine=source.getCheckedRadioButtonId()-100;leftSide=left.isChecked();autoSend=sendOnRelease.isChecked();automatic=appShortcuts.isChecked();pref.edit().putString("vocabulary",vocabularyEditor.value.lines).putString("speechLang",chinese.isChecked()?"zh":"en").putInt("engine",engine).putBoolean("left",leftSide).putBoolean("autoSend",autoSend).putBoolean("hold",!pressToTalk.isChecked()).putBoolean("auto",automatic).putBoolean("awake",wake.isChecked()).apply();page.setKeepScreenOn(wake.isChecked());layoutDock();chooseLanguage(Language.codes.get(language.getSelectedItemPosition()));}
    /**
     * Engine name plus what happens to a result; for example engine 1, connected, auto-send off
     * gives "System · Insert, then send manually". If desktop transcription is selected but
     * unusable, whisperStatus() is shown instead.
     */
    String hint(){
        if(engine==2&&(!connected||!whisperReady))return whisperStatus();String engineNote=engine==0?"Vosk":engine==1?Language.tr("系统识别","System"):(windows?"Whisper":"WhisperKit");String laneNote=!connected?Language.tr("未连接电脑，识别结果保留在草稿","Disconnected · Transcript stays in draft"):(autoSend?Language.tr("松开后自动回车","Enter on release"):Language.tr("自动填入，手动发送","Insert, then send manually"));return engineNote+"  ·  "+laneNote;
    }
    /**
     * Below API 33 the stored UI language is applied by wrapping the base context in a
     * configuration with that locale; from 33 the per-app system locale is already in effect. The
     * catalogue is then loaded from the ui.tsv asset for the resulting language, and a missing
     * asset aborts startup.
     */
    @Override protected void attachBaseContext(Context context) {
        if (Build.VERSION.SDK_INT < 33) {
            String tag = context.getSharedPreferences("voice", MODE_PRIVATE).getString("uiLanguage", "");
            if (!tag.isEmpty()) {
                Configuration configuration = new Configuration(context.getResources().getConfiguration());
                configuration.setLocale(Locale.forLanguageTag(tag));
                context = context.createConfigurationContext(configuration);
            }
        }
        super.attachBaseContext(context);
        try { Language.load(context.getResources().getConfiguration().getLocales().get(0).getLanguage(), context.getAssets().open("ui.tsv")); }
        catch (IOException error) { throw new IllegalStateException("Missing language catalog", error); }
        loadLabels();
    }
    /**
     * Returns the explicitly chosen UI language, or empty when following the system.
     */
    String chosenLanguage() {
        if (Build.VERSION.SDK_INT < 33) return pref.getString("uiLanguage", "");
        LocaleList locales = getSystemService(LocaleManager.class).getApplicationLocales();
        return locales.isEmpty() ? "" : locales.get(0).getLanguage();
    }
    /**
     * Does nothing when unchanged. API 33+ hands the locale to LocaleManager, mapping "zh" to the
     * Simplified Chinese tag. Older releases store it and recreate, so attachBaseContext applies
     * it.
     */
    void chooseLanguage(String tag) {
        if (tag.equals(chosenLanguage())) return;
        if (Build.VERSION.SDK_INT >= 33) getSystemService(LocaleManager.class).setApplicationLocales(LocaleList.forLanguageTags("zh".equals(tag) ? "zh-Hans" : tag));
        else { pref.edit().putString("uiLanguage", tag).apply(); recreate(); }
    }

    /**
     * Restores settings from preferences, then builds the whole UI in code. It ends with
     * layoutDock, which needs mic, enter, cancelRecording and options to exist. When no engine was
     * saved, a stored 'offline' flag, or the UI language, picks engine 0 or 1.
     */
    @Override public void onCreate(Bundle state) {
        // Set before super.onCreate so the light theme applies to the window in day mode.
        if ((getResources().getConfiguration().uiMode&Configuration.UI_MODE_NIGHT_MASK) != Configuration.UI_MODE_NIGHT_YES) setTheme(android.R.style.Theme_Material_Light_NoActionBar);
        super.onCreate(state); pref=getSharedPreferences("voice",MODE_PRIVATE); pair=pref.getString("pair","");
        windows=pref.getBoolean("windows",false);
        automatic=pref.getBoolean("auto",false); autoSend=pref.getBoolean("autoSend",false);
        leftSide=pref.getBoolean("left",false); engine=pref.getInt("engine",pref.getBoolean("offline",Language.chinese())?0:1);
        getWindow().getDecorView(); palette();
        ScrollView pageScroll=new ScrollView(this); pageScroll.setBackgroundColor(bg); pageScroll.setFillViewport(true);
        page=new LinearLayout(this); page.setOrientation(LinearLayout.VERTICAL); pageScroll.addView(page);
        LinearLayout root=new LinearLayout(this); root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(bg); root.addView(pageScroll,new LinearLayout.LayoutParams(MATCH_PARENT,0,1));
        // Centre the content at most 540dp wide and keep it clear of the system bars.
        root.setOnApplyWindowInsetsListener((v,insets)->{int sidePadding=Math.max(dp(14),(getResources().getDisplayMetrics().widthPixels-dp(540))/2);v.setPadding(sidePadding,insets.getSystemWindowInsetTop()+dp(6),sidePadding,insets.getSystemWindowInsetBottom()+dp(6));return insets;});
        setContentView(root); page.setKeepScreenOn(pref.getBoolean("awake",false)); // Keep the screen on only while enabled in settings.

        LinearLayout header=row(); TextView title=label(header,Language.chinese()?"声键":"Vibe Key Mobile",25,ink);
        title.setTypeface(Typeface.DEFAULT_BOLD); title.setCompoundDrawables(icon("brand",accent,25),null,null,null);
        // The settings gear is fixed at 48 dp, so the weighted title takes the rest of the header.
        title.setCompoundDrawablePadding(dp(10)); options=link(header,"",v->settings());fit(options,48);
        options.setContentDescription(Language.tr("设置","Settings"));
        options.setCompoundDrawables(icon("settings",ink,23),null,null,null);
        options.setPadding(dp(12),0,0,0);

        // The bottom margin of 10 dp instead of 4 separates the connection card from the shortcut
        // section.
        LinearLayout connectionRow=row();connectionRow.setBackground(shape(card));connectionRow.setPadding(dp(10),0,dp(4),0);((LinearLayout.LayoutParams)connectionRow.getLayoutParams()).setMargins(dp(4),dp(4),dp(4),dp(10));
        // Starts as disconnected; with a stored pair the text reads connecting until the first
        // poll reply arrives.
        device=label(connectionRow,"",14,ink);device.setCompoundDrawablePadding(dp(9));pairAction=link(connectionRow,"",v->pairMenu());connection(false,pair.isEmpty()?Language.tr("尚未连接","Disconnected"):Language.tr("正在连接…","Connecting…"));

        LinearLayout keyHeader=row(); profile=label(keyHeader,"",18,ink); profile.setTypeface(Typeface.DEFAULT_BOLD);
        more=link(keyHeader,Language.tr("更多","More"),v->expand(!expanded));
        // Entering edit mode also sets expanded, so the full grid stays open after editing ends.
        editKeys=link(keyHeader,Language.tr("编辑","Edit"),v->{editing=!editing;if(editing)expanded=true;refresh();});

        // Rebuilt from scratch by refresh().
        grid=new LinearLayout(this); grid.setOrientation(LinearLayout.VERTICAL); page.addView(grid,MATCH_PARENT,WRAP_CONTENT);
        // Asks for confirmation only when the draft has text; an empty draft does nothing.
        LinearLayout draftHeader=row(); label(draftHeader,Language.tr("草稿","Draft"),18,ink).setTypeface(Typeface.DEFAULT_BOLD); link(draftHeader,Language.tr("清空","Clear"),v->{if(draft.length()>0)new AlertDialog.Builder(this).setMessage(Language.tr("清空当前草稿？","Clear current draft?")).setPositiveButton(Language.tr("清空","Clear"),(d,w)->draft.setText("")).setNegativeButton(Language.tr("取消","Cancel"),null).show();});
        draft=new EditText(this); draft.setHint(Language.tr("识别结果会保存在这里，也可手动输入","Dictate or type here")); draft.setHintTextColor(muted);
        draft.setTextColor(ink); draft.setTextSize(16); draft.setContentDescription(Language.tr("语音草稿","Voice draft")); draft.setMinLines(4); draft.setMaxLines(5); draft.setBackground(shape(card));
        draft.setPadding(dp(15),dp(14),dp(15),dp(14)); add(page,draft,-1); draft.setGravity(Gravity.TOP|Gravity.START);
        ((LinearLayout.LayoutParams)draft.getLayoutParams()).weight=1; draft.setText(state==null?"":state.getString("draft",""));

        LinearLayout draftActions=row(); button(draftActions,Language.tr("系统听写","System dictation"),50,v->systemVoice());
        button(draftActions,Language.tr("输入法语音","Keyboard voice"),50,v->imeVoice());
        // Sends the draft as plain text with no token; an empty draft only shows a toast.
        Button insert=button(draftActions,Language.tr("填入光标","Insert"),50,v->{String text=draft.getText().toString();if(!text.isEmpty())send("text",text,null);else toast(Language.tr("草稿为空","Empty draft"));}); skin(insert,accent); insert.setTextColor(bg);

        LinearLayout statusRow=row(); status=label(statusRow,hint(),14,muted); status.setMinHeight(dp(48));
        status.setGravity(Gravity.CENTER); status.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);
        // row() adds the status row to page; it is moved to root so it stays fixed between the
        // scroll view and the dock, beside the cancel button.
        cancelRecording=link(statusRow,Language.tr("取消录音","Cancel recording"),v->cancelVoice()); cancelRecording.setTextColor(warn); page.removeView(statusRow);
        root.addView(statusRow,MATCH_PARENT,WRAP_CONTENT); status.setMaxLines(2); status.setEllipsize(TextUtils.TruncateAt.END);
        dock=new LinearLayout(this); root.addView(dock,MATCH_PARENT,WRAP_CONTENT);
        // Tap mode toggles recording here. In hold mode the touch listener consumes every event,
        // so this click never fires.
        mic=button(dock,"",110,v->{if(!listening())begin();else stop();});
        mic.setTypeface(Typeface.DEFAULT_BOLD); mic.setTextSize(20); mic.setTextColor(0xFFFFFFFF);
        // Icon width shrinks on narrow screens to min(204, widthDp - 172) dp; for example a 312 dp
        // screen gives 140 dp.
        mic.setCompoundDrawables(null,new Symbol("mic",0xFFFFFFFF,dp(Math.min(204,getResources().getConfiguration().screenWidthDp-172)),dp(29)),null,null);mic.setCompoundDrawablePadding(dp(12));mic.setPadding(0,dp(15),0,dp(14));
        // Hold mode: down starts, up stops, and cancel discards the recording. Parents are asked
        // not to intercept so the press is not taken over mid-recording. Returning false in tap
        // mode lets the click listener handle it.
        mic.setOnTouchListener((v,m)->{if(!hold)return false;switch(m.getActionMasked()){case MotionEvent.ACTION_DOWN:v.getParent().requestDisallowInterceptTouchEvent(true);begin();break;case MotionEvent.ACTION_UP:stop();break;case MotionEvent.ACTION_CANCEL:cancelVoice();break;}return true;});
        // Send fires Enter at once; layoutDock then places it and sets the idle mic look.
        enter=button(dock,Language.tr("发送","Send"),110,v->send("key","Enter",null));fit(enter,88);enter.setTextSize(17);enter.setTextColor(accent);enter.setCompoundDrawables(null,icon("send",accent,26),null,null);enter.setCompoundDrawablePadding(dp(10));enter.setPadding(0,dp(19),0,dp(17));enter.setContentDescription(Language.tr("向电脑发送回车键","Send Enter to computer"));skin(enter,night?0xFF233456:0xFFDFE8FF);layoutDock();
    }
    /**
     * Keeps the draft across recreation, such as the recreate() after a language change.
     */
    @Override protected void onSaveInstanceState(Bundle state) {
        state.putString("draft", draft.getText().toString()); super.onSaveInstanceState(state);
    }
    /**
     * Restores the not-recording mic, hides the cancel button and re-enables settings; the label
     * follows autoSend and hold.
     */
    void idle() {
        GradientDrawable gradient=new GradientDrawable(GradientDrawable.Orientation.TL_BR,new int[]{0xFF3567E9,0xFF4645CC});gradient.setCornerRadius(dp(22));mic.setBackground(new RippleDrawable(ColorStateList.valueOf(0x44FFFFFF),gradient,null));mic.setText(autoSend?Language.tr("按住说话 · 松开发送","Hold to talk · Release to send"):(hold?Language.tr("按住说话","Hold to talk"):Language.tr("点击说话","Tap to talk")));cancelRecording.setVisibility(View.GONE);options.setEnabled(true);options.setAlpha(1);
    }
    /**
     * phraseLength returns the length of either phrase prefix, for example 5 for "text:Continue",
     * or 0 for a key chord. Preference keys are profile#id#item, where item 0 is the label and
     * item 1 the action. Unset items fall back to defaults, and custom ids fall back to empty.
     * displayKey shows Cmd+Shift+P as Ctrl+Shift+P and Cmd+Tab as Alt+Tab on Windows.
     */
    static int phraseLength(String action){return action.startsWith("文本:")?3:(action.startsWith("text:")?5:0);} String read(int index,int item){return readFor(group,index,item);} String readFor(String profile,int index,int item){return pref.getString(profile+"#"+index+"#"+item,index<defaults.length?defaults[index][item]:"");} String displayKey(String action){return windows&&phraseLength(action)<=0?(action.equalsIgnoreCase("Cmd+Tab")?"Alt+Tab":action.replaceAll("(?i)cmd[+]","Ctrl+").replaceAll("(?i)option[+]","Alt+")):action;} String prefix(int id){return group+"#"+id+"#";}
    /**
     * Custom ids are stored as a string set under group#extra, then parsed and sorted so they
     * follow the built-in keys in creation order.
     */
    List<Integer> customIds(){List<Integer>result=new ArrayList<>();for(String id:pref.getStringSet(group+"#extra",Collections.emptySet()))result.add(Integer.parseInt(id));Collections.sort(result);return result;}
    boolean hidden(int id){return pref.getBoolean(prefix(id)+"hidden",false);}
    /**
     * Outside edit mode the profile follows the desktop app when automatic is on. While editing,
     * group stays fixed so changes go to the profile being edited.
     */
    void refresh() {
        if(!editing)group=automatic?app:""; profile.setText(editing?Language.tr("编辑按键","Edit key"):(!group.isEmpty()?group+Language.tr(" 快捷键"," shortcuts"):Language.tr("快捷键","Shortcuts"))); editKeys.setText(editing?Language.tr("完成","Done"):Language.tr("编辑","Edit")); editKeys.setCompoundDrawablePadding(dp(5)); editKeys.setCompoundDrawables(editing?null:icon("edit",accent,17),null,null,null); grid.removeAllViews(); int visible=0;
        List<Integer>items=new ArrayList<>();for(int id:originalOrder)items.add(id);items.addAll(customIds());
        LinearLayout line=null;
        // custom marks added keys and built-ins whose action differs from the default. Unless
        // editing, hidden keys and, under auto-send, Enter keys are skipped. Once three keys are
        // shown in the collapsed grid, later ones are only counted; for example five showable keys
        // add three buttons and leave visible at 5, so More appears.
        for(int id:items){String action=read(id,1), title=read(id,0); boolean custom=id>=defaults.length||!action.equals(defaults[id][1]); boolean enterKey=action.equalsIgnoreCase("Enter");if(!editing&&(hidden(id)||(autoSend&&enterKey)))continue;if(visible>=3&&!editing&&!expanded){visible++;continue;}if(visible%3==0){line=new LinearLayout(this);grid.addView(line,MATCH_PARENT,WRAP_CONTENT);}
            // Tap fires the key, or edits it in edit mode; a long press always edits. The second,
            // smaller, muted line shows Hidden, Phrase, the Windows chord, or the chord with Mac
            // modifier symbols.
            Button item=button(line,"",88,v->{if(editing)edit(id);else fire(id);});item.setOnLongClickListener(v->{edit(id);return true;});item.setCompoundDrawablePadding(dp(4));item.setPadding(dp(4),dp(10),dp(4),dp(10));int color=hidden(id)?muted:(enterKey?accent:ink);item.setCompoundDrawables(null,icon(editing?"edit":(custom?"key":icons[id]),editing?accent:color,21),null,null);String note=hidden(id)?Language.tr("已隐藏","Hidden"):(phraseLength(action)>0?Language.tr("常用语","Phrase"):(windows?displayKey(action):action.replace("Cmd+","⌘ ").replace("Shift+","⇧ ").replace("Ctrl+","⌃ ").replace("Alt+","⌥ "))); SpannableString label=new SpannableString(title+"\n"+note);label.setSpan(new ForegroundColorSpan(muted),title.length()+1,label.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);label.setSpan(new RelativeSizeSpan(0.82f),title.length()+1,label.length(),Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);item.setText(label);item.setTextColor(color);skin(item,enterKey?(night?0xFF233456:0xFFDFE8FF):card);visible++;
        }
        // More appears only when keys were cut off. Edit mode ends with an Add button that calls
        // edit(-1).
        more.setVisibility(visible>3&&!editing?View.VISIBLE:View.GONE);more.setText(expanded?Language.tr("收起","Less"):Language.tr("更多","More")); if(visible==0){TextView empty=new TextView(this);empty.setText(Language.tr("暂无快捷键，点「编辑」添加。","No shortcuts. Tap Edit to add one."));empty.setTextColor(muted);empty.setPadding(dp(8),dp(12),dp(8),dp(12));grid.addView(empty);} if(editing){LinearLayout add=new LinearLayout(this);grid.addView(add);button(add,Language.tr("添加快捷键","Add shortcut"),48,v->edit(-1)).setTextColor(accent);}
    }
    /**
     * New keys take their id from group#next, starting at defaults.length so they never collide
     * with built-ins. key and profileName are captured now, so saves go to this profile even if
     * group changes while the dialog is open.
     */
    void edit(int existingId) {
        boolean adding=existingId<0; int id=adding?pref.getInt(group+"#next",defaults.length):existingId; String key=prefix(id), profileName=group;
        String originalAction=read(id,1);
        ScrollView scroll=new ScrollView(this); LinearLayout wrap=new LinearLayout(this); wrap.setOrientation(LinearLayout.VERTICAL); wrap.setPadding(dp(18),0,dp(18),0); scroll.addView(wrap);
        // The action is shown in the receiver's notation, so saving compares it against displayKey
        // of the original.
        EditText name=new EditText(this), action=new EditText(this); name.setHint(Language.tr("按键名称","Key name"));action.setHint(Language.tr("动作","Action")); name.setText(read(id,0)); action.setText(displayKey(originalAction));wrap.addView(name); wrap.addView(action);
        CheckBox hideKey=toggle(wrap,Language.tr("隐藏按键","Hide key"),hidden(id)); if(adding)hideKey.setVisibility(View.GONE);
        // Built-in keys get Reset, which removes the overrides so the defaults show again. Custom
        // keys get Remove, which after confirmation drops the id from the extra set along with its
        // preferences.
        AlertDialog.Builder builder=new AlertDialog.Builder(this).setTitle(adding?Language.tr("添加快捷键","Add shortcut"):Language.tr("按键名称和动作","Key name and action")).setMessage(Language.tr("例如 Cmd+Shift+P、Enter、Esc、Left、Alt+Tab，或输入「文本:继续执行」","Try Cmd+Shift+P, Enter, Esc, Left, Alt+Tab or text:Continue").replace("Cmd+",windows?"Ctrl+":"Cmd+")).setView(scroll).setPositiveButton(Language.tr("保存","Save"),null).setNegativeButton(Language.tr("取消","Cancel"),null);if(!adding&&id<defaults.length)builder.setNeutralButton(Language.tr("恢复默认","Reset"),(dialog,ignored)->{pref.edit().remove(key+"0").remove(key+"1").remove(key+"hidden").apply();refresh();});if(!adding&&id>=defaults.length)builder.setNeutralButton(Language.tr("移除","Remove"),(dialog,ignored)->new AlertDialog.Builder(this).setMessage(Language.tr("移除此快捷键？","Remove shortcut?")).setNegativeButton(Language.tr("取消","Cancel"),null).setPositiveButton(Language.tr("移除","Remove"),(d,w)->{Set<String>ids=new HashSet<>(pref.getStringSet(profileName+"#extra",Collections.emptySet()));ids.remove(String.valueOf(id));pref.edit().putStringSet(profileName+"#extra",ids).remove(key+"0").remove(key+"1").remove(key+"hidden").apply();refresh();}).show());
        // The Save listener is attached after show() so invalid input keeps the dialog open with
        // an error. A valid action is modifiers plus one allowed key, such as Ctrl+Shift+P, or a
        // phrase prefix followed by at least one character. Only changed fields are written, so
        // untouched items keep following defaults. A new id joins the set and next advances by
        // one.
        AlertDialog dialog=builder.show(); dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(v->{String nameText=name.getText().toString().trim(),keyText=action.getText().toString().trim(); if(!nameText.isEmpty()&&(keyText.matches("(?i)((cmd|ctrl|alt|option|shift)\\+)*([a-z0-9=-]|enter|tab|esc|space|delete|left|right|up|down|f7)")||(phraseLength(keyText)>0&&keyText.length()>phraseLength(keyText)))){SharedPreferences.Editor edit=pref.edit();if(adding){Set<String>ids=new HashSet<>(pref.getStringSet(profileName+"#extra",Collections.emptySet()));ids.add(String.valueOf(id));edit.putStringSet(profileName+"#extra",ids).putInt(profileName+"#next",id+1);}if(!nameText.equals(readFor(profileName,id,0)))edit.putString(key+"0",nameText);if(!keyText.equals(displayKey(originalAction)))edit.putString(key+"1",keyText);edit.putBoolean(key+"hidden",hideKey.isChecked()).apply();dialog.dismiss();expanded=true;refresh();}else(nameText.isEmpty()?name:action).setError(Language.tr("名称或按键格式无效","Invalid name or shortcut"));});
    }
    /**
     * Phrases send the text after their prefix. Every chord except Ctrl+C, compared in receiver
     * notation, goes out at once. Ctrl+C needs a connected receiver with a known app and a
     * confirmation naming it; the target is rechecked on confirm so nothing is sent if the app
     * changed.
     */
    void fire(int id) {
        String action=read(id,1); if(phraseLength(action)>0){send("text",action.substring(phraseLength(action)),null);return;} if(!displayKey(action).equalsIgnoreCase("Ctrl+C")){send("key",action,null);return;} if(!connected||this.app.isEmpty()){note(Language.tr("请先连接电脑","Connect a computer first"));return;}
        String target=this.app;new AlertDialog.Builder(this).setMessage(Language.tr("Ctrl+C 可能中断任务或退出终端会话。即将发送至 ","Ctrl+C can interrupt a task or exit a terminal session. Send it to ")+target+"?").setNegativeButton(Language.tr("取消","Cancel"),null).setPositiveButton(Language.tr("发送","Send"),(d,w)->{if(connected&&target.equals(this.app))send("key","Ctrl+C",null);else note(Language.tr("请先连接电脑","Connect a computer first"));}).show();
    }
    /**
     * The JSON carries op, value, token, target app and UI language. Audio requests add the speech
     * language and, when valid and non-empty, the vocabulary prompt. The callback gets null on any
     * failure, and is skipped entirely if the pairing changed or the activity was destroyed, which
     * is why connect() resets polling itself.
     */
    void request(String op,String value,String voiceToken,Consumer<JSONObject>callback){
        // Keys and text are aimed at the desktop app only when shortcuts follow it, or for Ctrl+C and F7.
        String targetPair=pair; String bundle=(automatic||(op.equals("key")&&(value.equals("Ctrl+C")||value.equals("F7"))))&&(op.equals("key")||op.equals("text"))&&!app.isEmpty()?app:null;
        // For a non-loopback host on Wi-Fi without VPN, the socket is bound to the active
        // network's interface and socket factory; otherwise both stay null. The default error is
        // replaced by the link's diagnosis only if the pairing string parsed. On the UI thread,
        // any reply with 'app' marks the connection live and refreshes the grid if the app profile
        // changed. A failure, or a status reply without 'app', marks it disconnected with the
        // reply's error or the diagnosis.
        worker.execute(()->{String error=Language.tr("配对信息无效，请重新扫码","Invalid pairing. Scan again."), transport="";Link link=null;JSONObject result=null; try{JSONObject request=new JSONObject().put("op",op).put("value",value).put("token",voiceToken).put("target",bundle).put("lang",Language.code);if(op.equals("audio")){request.put("speechLang",speechLanguage());Vocabulary phrases=vocabulary();if(phrases.valid()&&!phrases.prompt.isEmpty())request.put("vocabulary",phrases.prompt);}link=new Link(targetPair);link.audio=op.equals("audio");NetworkInterface iface=null;SocketFactory factory=null;if(!link.host.startsWith("127.")){ConnectivityManager connectivity=getSystemService(ConnectivityManager.class);Network current=connectivity.getActiveNetwork();NetworkCapabilities caps=connectivity.getNetworkCapabilities(current);if(caps!=null&&caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI)&&!caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)){LinkProperties props=connectivity.getLinkProperties(current);if(props!=null&&props.getInterfaceName()!=null){iface=NetworkInterface.getByName(props.getInterfaceName());factory=current.getSocketFactory();}}}result=new JSONObject(link.send(request.toString(),39681,factory,iface));}catch(Exception e){if(link!=null)error=link.diagnosis(e);}transport=link==null?"":link.transport;JSONObject finalBody=result;String finalTransport=transport;String finalError=error;ui.post(()->{if(!targetPair.equals(pair)||isDestroyed())return; if(op.equals("status"))receiverStatus(finalBody);if(finalBody!=null&&finalBody.has("app")){app=finalBody.optString("app");connection(true,Language.tr("已连接 · ","Connected · ")+finalTransport+" · "+app);if(!editing&&!group.equals(automatic?app:""))refresh();}else if(finalBody==null||op.equals("status"))connection(false,finalBody!=null?finalBody.optString("error"):finalError);callback.accept(finalBody);}); });
    }
    /**
     * Unpaired opens the pairing menu, and a busy state is refused with a message, so one action
     * at a time is in flight. The reply clears waiting and shows the receiver's error or a
     * confirmation naming the app or key.
     */
    void send(String op,String value,String voiceToken){
        if(pair.isEmpty()){pairMenu();return;} if(waiting||listening()||pendingVoice!=null){note(Language.tr("请先结束录音或等待上次操作完成","Finish recording or wait for the current action."));return;} waiting=true; note(Language.tr("正在发送…","Sending…"));
        request(op,value,voiceToken,response->{waiting=false;String message=response==null?Language.tr("未收到确认，请检查电脑后再重试","No confirmation. Check computer before retrying."):(response.has("error")?response.optString("error"):(op.equals("submit")?Language.tr("已填入并回车 · ","Inserted and sent · ")+app:(op.equals("text")?Language.tr("已填入 ","Inserted into ")+app:Language.tr("已发送按键 · ","Key sent · ")+displayKey(value))));note(message);});
    }
    /**
     * Polling runs only between onResume and onPause. Pausing also cancels any recording or held
     * result and closes the scanner, whose dismiss listener frees the camera.
     */
    @Override protected void onResume(){super.onResume();active=true;ui.post(poll);} @Override protected void onPause(){if(waiting)token=null;active=false;ui.removeCallbacks(poll);cancelVoice();if(scanner!=null)scanner.dismiss();super.onPause();} @Override protected void onDestroy(){worker.shutdownNow();super.onDestroy();}
    /**
     * Bumping focusSession makes a late 'begin' reply ignored, and clearing token stops any later
     * result from being sent as bound dictation.
     */
    void cancelVoice(){focusSession++;awaitingFocus=false;token=null;if(pendingVoice!=null){pendingVoice=null;idle();note(Language.tr("已取消自动发送","Auto-send cancelled"));}if(listening()){finishSpeech();note(Language.tr("录音已取消","Recording cancelled"));}}
    /**
     * generation is bumped first so callbacks still queued from this recording return early.
     * speech is cleared before destroy so listening() is already false during teardown.
     */
    void finishSpeech(){generation++;if(local!=null){local.cancel=true;local=null;}SpeechRecognizer closing=speech;speech=null;if(closing!=null)closing.destroy();idle();}
    /**
     * On release or a second tap, a held auto-send result is sent now. Otherwise the recorder is
     * asked once to finish: the local engine through its stop flag, the system recognizer only
     * after ready. Before ready, onReadyForSpeech sees stopRequested and stops it.
     */
    void stop(){released=true;if(pendingVoice!=null){String text=pendingVoice;pendingVoice=null;idle();recognized(text);}else if(listening()&&!stopRequested){stopRequested=true;mic.setText(Language.tr("识别中…","Recognizing…"));if(local!=null)local.stop=true;else if(ready)speech.stopListening();}}
    /**
     * Falls back to the keyboard's own dictation: focuses the draft at its end, shows the keyboard
     * after layout, and scrolls so the draft plus 60 dp below it is on screen.
     */
    void imeVoice(){if(listening())cancelVoice();note(Language.tr("点输入法的麦克风，说完后点「填入光标」","Use the keyboard microphone, then tap Insert."));draft.requestFocus();draft.setSelection(draft.length());draft.post(()->{((InputMethodManager)getSystemService(INPUT_METHOD_SERVICE)).showSoftInput(draft,0);draft.requestRectangleOnScreen(new Rect(0,0,draft.getWidth(),draft.getHeight()+dp(60)));});}
    /**
     * Request code 37 links this launch to onActivityResult. If no activity handles it or it is
     * not permitted, it falls back to imeVoice().
     */
    void systemVoice(){if(listening())cancelVoice();try{startActivityForResult(new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM).putExtra(RecognizerIntent.EXTRA_LANGUAGE,speechTag()).putExtra(RecognizerIntent.EXTRA_PROMPT,Language.tr("说完后文字会放入草稿","Your words will appear in drafts")),37);}catch(ActivityNotFoundException|SecurityException ignored){toast(Language.tr("没有可用的系统听写，请使用输入法的麦克风","No system dictation. Use the keyboard microphone."));imeVoice();}}
    /**
     * The top match replaces the draft; nothing is sent until the user taps Insert.
     */
    @Override protected void onActivityResult(int code,int result,Intent data){super.onActivityResult(code,result,data);if(code!=37)return;ArrayList<String>matches=data==null?null:data.getStringArrayListExtra(RecognizerIntent.EXTRA_RESULTS);if(result==RESULT_OK&&matches!=null&&!matches.isEmpty()){draft.setText(matches.get(0));note(Language.tr("已存入草稿，确认后点「填入光标」","Draft saved. Review and tap Insert."));}else note(Language.tr("听写未返回文字，可改用「输入法语音」","No transcript. Try keyboard dictation."));}
    /**
     * The caller appends the numeric code to this advice.
     */
    String speechError(int code){switch(code){case SpeechRecognizer.ERROR_NETWORK:case SpeechRecognizer.ERROR_NETWORK_TIMEOUT:return Language.tr("语音服务联网失败，可改用输入法语音","Network error. Try keyboard dictation.");case SpeechRecognizer.ERROR_AUDIO:return Language.tr("麦克风录音失败，检查是否被占用","Recording failed. Check microphone availability.");case SpeechRecognizer.ERROR_SERVER:case SpeechRecognizer.ERROR_SERVER_DISCONNECTED:return Language.tr("系统语音服务不可用，请切换输入法语音","Speech unavailable. Try keyboard dictation.");case SpeechRecognizer.ERROR_CLIENT:return Language.tr("语音服务启动或停止失败，请试系统听写","Speech error. Try system dictation.");case SpeechRecognizer.ERROR_SPEECH_TIMEOUT:case SpeechRecognizer.ERROR_NO_MATCH:return Language.tr("没听清，请等麦克风就绪后再说话","Wait until the microphone is ready.");case SpeechRecognizer.ERROR_RECOGNIZER_BUSY:return Language.tr("识别服务正忙，请稍后重试","Speech service busy. Try later.");case SpeechRecognizer.ERROR_INSUFFICIENT_PERMISSIONS:return Language.tr("请在应用权限中允许麦克风","Allow microphone access in settings");case SpeechRecognizer.ERROR_TOO_MANY_REQUESTS:return Language.tr("请求过多，请稍后再试","Too many requests. Try later.");case SpeechRecognizer.ERROR_LANGUAGE_NOT_SUPPORTED:case SpeechRecognizer.ERROR_LANGUAGE_UNAVAILABLE:return Language.tr("不支持所选语言或缺少语音包，请试系统听写","Language pack missing. Try system dictation.");default:return Language.tr("识别服务异常，请试输入法语音","Speech error. Try keyboard dictation.");}}
    /**
     * Checks in order: not busy, desktop transcription usable, microphone permission, and
     * auto-send support. When permission is requested the method returns and the user must press
     * again. Engines 0 and 2 record locally; engine 1 needs an available system recognizer.
     * current captures this session's generation for every callback.
     */
    void begin(){if(waiting||listening()||pendingVoice!=null)return;if(engine==2&&(!connected||!whisperReady)){note(whisperStatus());return;} if(checkSelfPermission(Manifest.permission.RECORD_AUDIO)!=PackageManager.PERMISSION_GRANTED){requestPermissions(new String[]{Manifest.permission.RECORD_AUDIO},1);return;} if(autoSend&&connected&&!supportsSubmit){note(Language.tr("此接收端不支持自动发送，请切换为手动发送","Auto-send unavailable. Switch to manual send."));return;} released=false;pendingVoice=null;boolean offline=engine!=1; if(!offline&&!SpeechRecognizer.isRecognitionAvailable(this)){note(Language.tr("系统没有语音服务，请点「输入法语音」","No speech service. Use keyboard dictation."));return;} final int current=++generation;token=null;ready=false;stopRequested=false;mic.performHapticFeedback(HapticFeedbackConstants.LONG_PRESS);skin(mic,live);cancelRecording.setVisibility(View.VISIBLE);
        // When paired, a 'begin' request asks the computer for its input target while recording
        // runs; focusError is the message used if no token comes back.
        options.setEnabled(false);options.setAlpha(.45f); mic.setText(Language.tr("准备中…","Preparing…"));note(Language.tr("等待麦克风就绪","Waiting for microphone")); final int session=++focusSession; awaitingFocus=!pair.isEmpty(); focusError=Language.tr("尚未配对，文字已存入草稿","Not paired. Draft saved.");
        // Ignored if cancelled or paused meanwhile. A null reply or a missing token leaves token
        // null, and focusError says why. If recognition finished first, the held text is sent now,
        // but only if the draft still holds exactly that text.
        if(awaitingFocus)request("begin","",null,response->{if(session!=focusSession||!active)return;awaitingFocus=false;token=response==null?null:response.optString("token",null);focusError=response==null?Language.tr("电脑未确认输入框，已保留草稿","Target unconfirmed. Draft saved."):response.optString("error",Language.tr("未取得输入框，已保留草稿","No input target. Draft saved."));if(pendingVoice!=null){String text=pendingVoice;pendingVoice=null;idle();if(!draft.getText().toString().equals(text)){note(Language.tr("草稿已修改，请手动填入","Draft changed. Insert manually."));return;}recognized(text);}});
        // First callback: shows the recording prompt unless stop was already requested. Second:
        // delivers the transcript, or for engine 2 the audio path that transcribe() sends. Third:
        // reports a failure. Returning here means the 120 s timeout below applies only to the
        // system recognizer.
        if(offline){note(engine==2?Language.tr("准备录音…","Preparing to record…"):Language.tr("正在加载离线模型，请稍候","Loading offline model. Please wait.")); local=new Offline();local.start(getApplicationContext(),engine==2,()->ui.post(()->{if(current==generation&&!stopRequested){mic.setText(autoSend?Language.tr("松开发送","Release to send"):(hold?Language.tr("松开结束","Release to stop"):Language.tr("点击结束","Tap to stop")));note(engine==2?Language.tr("正在录音 · 电脑转写","Recording · Desktop transcription"):Language.tr("离线识别中","Listening offline"));}}),transcript->ui.post(()->{if(current!=generation)return;finishSpeech();if(engine==2)transcribe(transcript);else recognized(transcript);}),message->ui.post(()->{if(current!=generation)return;finishSpeech();note(message);}));return;}
        // If the user released before the recognizer was ready, stopListening is called now so the
        // stop request is not lost.
        try{speech=SpeechRecognizer.createSpeechRecognizer(this);speech.setRecognitionListener(new RecognitionListener(){public void onReadyForSpeech(Bundle p){if(current!=generation)return;ready=true;if(stopRequested)speech.stopListening();else{mic.setText(autoSend?Language.tr("松开发送","Release to send"):(hold?Language.tr("松开结束","Release to stop"):Language.tr("点击结束","Tap to stop")));note(hint());}}
            // End of speech sets stopRequested so a later release does not stop again.
            public void onBeginningOfSpeech(){}public void onRmsChanged(float v){}public void onBufferReceived(byte[] b){}public void onEndOfSpeech(){if(current==generation){stopRequested=true;mic.setText(Language.tr("识别中…","Recognizing…"));}}public void onError(int code){if(current==generation){finishSpeech();note(speechError(code)+" ("+code+")");}}
            // Only the top result is used; partial results appear in the status line as they
            // arrive.
            public void onResults(Bundle results){if(current!=generation)return;ArrayList<String> matches=results.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);finishSpeech();if(matches!=null&&!matches.isEmpty())recognized(matches.get(0));else note(Language.tr("未识别到文字","No text recognized"));}public void onPartialResults(Bundle partial){if(current!=generation)return;ArrayList<String> matches=partial.getStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION);if(matches!=null&&!matches.isEmpty())note(matches.get(0));}public void onEvent(int type,Bundle params){}});
            // Creating or starting the recognizer can throw; the session is then torn down.
            Intent intent=new Intent(RecognizerIntent.ACTION_RECOGNIZE_SPEECH).putExtra(RecognizerIntent.EXTRA_LANGUAGE_MODEL,RecognizerIntent.LANGUAGE_MODEL_FREE_FORM).putExtra(RecognizerIntent.EXTRA_LANGUAGE,speechTag()).putExtra(RecognizerIntent.EXTRA_PARTIAL_RESULTS,true);speech.startListening(intent);} catch(RuntimeException ignored){finishSpeech();note(Language.tr("无法启动识别，请试输入法语音","Cannot start. Try keyboard dictation."));return;}
        // After 120 s the session is cancelled if generation is unchanged; any finish or cancel in
        // between makes this a no-op.
        ui.postDelayed(()->{if(current==generation){finishSpeech();note(Language.tr("识别超时，请重试","Recognition timed out. Try again."));}},120_000);
    }
    /**
     * Holds waiting while the receiver transcribes, so nothing else starts. A 'text' field
     * continues through recognized() like any other transcript.
     */
    void transcribe(String path){waiting=true;note(Language.tr("电脑正在转写，首次加载可能需要几分钟","Transcribing on your computer. First load may take minutes."));request("audio",path,null,result->{waiting=false;if(result!=null&&result.has("text"))recognized(result.optString("text"));else note(result==null?Language.tr("未收到转写结果","No transcript received"):result.optString("error",Language.tr("转写失败","Transcription failed")));});}
    /**
     * The draft is written first so no transcript is lost. Then, in order: paused keeps the draft,
     * a pending focus reply holds the text, a missing token shows focusError, and auto-send before
     * release holds until stop(). Otherwise the token is used once and the text goes as 'submit'
     * or 'text'. finishSpeech has already run, so send() does not refuse as busy.
     */
    void recognized(String text){if(text.trim().isEmpty()){note(Language.tr("没有识别到文字","No speech recognized"));return;}draft.setText(text);if(!active){note(Language.tr("已保留草稿","Draft saved"));return;}if(awaitingFocus){pendingVoice=text;cancelRecording.setVisibility(View.VISIBLE);note(Language.tr("正在等待电脑确认输入框…","Waiting for input target…"));return;}if(token==null){note(focusError);return;}if(autoSend&&!released){pendingVoice=text;cancelRecording.setVisibility(View.VISIBLE);note(Language.tr("松开后发送","Send on release"));return;}String bound=token;token=null;send(autoSend?"submit":"text",text,bound);}
    /**
     * Scanning first needs camera permission, request code 2, resumed in
     * onRequestPermissionsResult. Manual entry is masked like a password. The third choice
     * connects with an empty string, which forgets the pairing.
     */
    void pairMenu(){if(waiting||listening()||pendingVoice!=null)return;new AlertDialog.Builder(this).setTitle(Language.tr("连接电脑","Connect computer")).setItems(new String[]{Language.tr("扫码配对","Scan QR code"),Language.tr("手动输入配对串","Enter pairing code"),Language.tr("断开并忘记","Disconnect and forget")},(d,i)->{if(i==0){if(checkSelfPermission(Manifest.permission.CAMERA)!=PackageManager.PERMISSION_GRANTED)requestPermissions(new String[]{Manifest.permission.CAMERA},2);else scan();}else if(i==1){EditText input=new EditText(this);input.setHint(Language.tr("粘贴电脑显示的配对串","Paste pairing code from computer"));input.setInputType(InputType.TYPE_CLASS_TEXT|InputType.TYPE_TEXT_VARIATION_PASSWORD);new AlertDialog.Builder(this).setTitle(Language.tr("手动配对","Pair manually")).setView(input).setPositiveButton(Language.tr("连接","Connect"),(dd,ww)->connect(input.getText().toString().trim())).setNegativeButton(Language.tr("取消","Cancel"),null).show();}else connect("");}).show();}
    /**
     * A non-empty value is checked by constructing a Link, and any exception rejects it; empty
     * means unpair. A different value resets desktop options. Capability flags and app are cleared
     * until the next status reply, and the poll restarts at once.
     */
    void connect(String value){try{if(!value.isEmpty())new Link(value);}catch(Exception e){toast(Language.tr("配对串无效","Invalid pairing code"));return;}if(!pair.equals(value))resetDesktopOptions();whisperReady=false;windowsWhisper=false;supportsSubmit=false;pair=value;app="";polling=false;saveReceiver();connection(false,value.isEmpty()?Language.tr("已断开","Disconnected"):Language.tr("正在连接…","Connecting…"));ui.removeCallbacks(poll);ui.post(poll);}
    /**
     * Code 2 resumes scanning. A microphone grant only asks the user to press again, because
     * begin() already returned.
     */
    @Override public void onRequestPermissionsResult(int code,String[] permissions,int[] result){if(result.length!=0&&result[0]==PackageManager.PERMISSION_GRANTED){if(code==2)scan();else toast(Language.tr("已授权，请再次开始说话","Access granted. Start speaking again."));}else toast(Language.tr("权限未开启","Permission denied"));}
    /**
     * Each one-shot preview callback decodes one full frame of luminance data. On failure it
     * re-arms itself after 180 ms while the same camera is still open. A decoded value closes the
     * scanner and goes through connect(), which validates it. Any setup failure closes the scanner
     * and suggests manual pairing.
     */
    void scan(){scanner=new Dialog(this);SurfaceView preview=new SurfaceView(this);scanner.setContentView(preview);scanner.setOnDismissListener(d->release());preview.getHolder().addCallback(new SurfaceHolder.Callback(){public void surfaceChanged(SurfaceHolder holder,int f,int w,int h){}public void surfaceDestroyed(SurfaceHolder holder){release();}public void surfaceCreated(SurfaceHolder holder){try{camera=Camera.open();camera.setDisplayOrientation(90);Camera.Parameters params=camera.getParameters();if(params.getSupportedFocusModes().contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE))params.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);camera.setParameters(params);camera.setPreviewDisplay(holder);camera.startPreview();camera.setOneShotPreviewCallback(new Camera.PreviewCallback(){public void onPreviewFrame(byte[]data,Camera currentCamera){if(camera!=currentCamera)return;Camera.Size size=currentCamera.getParameters().getPreviewSize();try{PlanarYUVLuminanceSource source=new PlanarYUVLuminanceSource(data,size.width,size.height,0,0,size.width,size.height,false);String value=new QRCodeReader().decode(new BinaryBitmap(new HybridBinarizer(source))).getText();scanner.dismiss();connect(value);}catch(Exception notFound){ui.postDelayed(()->{if(camera==currentCamera)currentCamera.setOneShotPreviewCallback(this);},180);}}});}catch(Exception failed){scanner.dismiss();toast(Language.tr("相机不可用，请手动配对","Camera unavailable. Pair manually."));}}});scanner.show();scanner.getWindow().setLayout(MATCH_PARENT,MATCH_PARENT);}
    /**
     * Runs on dismiss and on surface destroy. Nulling camera makes pending retries and late frames
     * stop at their camera checks.
     */
    void release(){if(camera!=null){camera.stopPreview();camera.release();camera=null;}}

    /**
     * Every text change reparses the list into value. update() shows the section for desktop
     * transcription or invalid text, shows the byte count against 200 with any problem, and
     * disables Done while the list is invalid. Done saves value.lines.
     */
    final class VocabularyEditor extends LinearLayout implements TextWatcher{final EditText input=new EditText(Main.this);final TextView counter=new TextView(Main.this);Vocabulary value=vocabulary();boolean desktop;VocabularyEditor(){super(Main.this);setOrientation(VERTICAL);LinearLayout title=new LinearLayout(Main.this);title.setGravity(Gravity.CENTER_VERTICAL);addView(title);TextView text=label(title,Language.tr("自定义词库","Custom vocabulary"),16,accent);input.setId(View.generateViewId());text.setLabelFor(input.getId());link(title,Language.tr("清空","Clear"),v->input.setText(""));TextView note=new TextView(Main.this);note.setText(Language.tr("每行一个词，保存在手机上。仅在电脑转写时随录音加密发给配对电脑，作为识别提示，不会强制替换文字。","One term per line. Saved on this phone. Only desktop transcription sends terms with encrypted audio to the paired computer. They guide recognition without replacing text."));note.setTextSize(14);note.setTextColor(muted);addView(note);input.setHint("Vibe Key Mobile\nWhisperKit");input.setTextSize(16);input.setMinLines(3);input.setGravity(Gravity.TOP|Gravity.START);input.setText(value.lines);input.addTextChangedListener(this);addView(input);counter.setTextSize(14);counter.setAccessibilityLiveRegion(View.ACCESSIBILITY_LIVE_REGION_POLITE);addView(counter);}void update(boolean desktop){this.desktop=desktop;setVisibility(desktop||!value.valid()?VISIBLE:GONE);String count=value.bytes+" / "+Vocabulary.LIMIT+Language.tr(" 字节"," bytes"),issue=value.unsafe?Language.tr("请移除 <| 或控制字符。","Remove <| or control characters. "):(!value.valid()?Language.tr("词库超限，请删减。","Shorten the vocabulary. "):"");counter.setTextColor(value.valid()?muted:warn);counter.setText(issue+count);if(settingsDialog!=null&&settingsDialog.isShowing())settingsDialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(value.valid());}public void beforeTextChanged(CharSequence s,int a,int b,int c){}public void onTextChanged(CharSequence s,int a,int b,int c){}public void afterTextChanged(Editable s){value=new Vocabulary(s.toString());update(desktop);}}
}
