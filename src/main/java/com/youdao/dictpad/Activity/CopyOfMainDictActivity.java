/*
 * Drives the dictionary screen: the Enter key, the search button, suggestion picks, the history
 * arrows and the history dialog all lead into updateQuery or doDictQuery, which send the word to a
 * local or web lookup on the shared query server. Typing English starts a local lookup directly
 * from the text watcher. Results come back later through gotRenderEvent, which draws them in the
 * web view and shows or hides the pronounce buttons. The static query string from DictBaseActivity
 * acts as a change guard, so callers blank it with setQueryStr("") before doDictQuery to force a
 * lookup. isQueryFromTextChange lets the watcher skip one setText made by code, and isShowingIndex
 * keeps showIndex and hideIndex from repeating their work.
 */
package com.youdao.dictpad.Activity;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Toast;

import com.youdao.dictpad.DictApplication;
import com.youdao.dictpad.R;
import com.youdao.dictpad.conf.Constant;
import com.youdao.dictpad.entities.YDDictEntities;
import com.youdao.dictpad.history.QueryBaseHistory;
import com.youdao.dictpad.history.QueryWordsHistory;
import com.youdao.dictpad.parser.DictWordStemmer;
import com.youdao.dictpad.utils.DialogWebUseNotifier;
import com.youdao.dictpad.webengine.DictJavaScriptHandler;
import com.youdao.dictpad.webengine.WebDictQueryServer;
import com.youdao.dictpad.widget.DictPronounceControlButton;
import com.youdao.dictpad.widget.DictQueryInputView;
import com.youdao.dictpad.widget.DictSuggestPanle;
import com.youdao.dictpad.widget.DictWebView;
import com.youdao.dictpad.widget.DictWebViewClient;
import com.youdao.dictpad.widget.SelectLanguageButton;

import java.util.ArrayList;

/**
 * Main dictionary screen. It keeps the input box, the suggestion panel, the result web view and
 * the history arrows in step with the query string shared through DictBaseActivity. English uses
 * the local dictionary with suggestions; any other language uses only the web dictionary.
 */
public class CopyOfMainDictActivity extends DictBaseActivity implements DictWebViewClient.QueryDictHandler{
  private DictQueryInputView inputBox = null;
  private DictWebView resultBox = null;
  private DictSuggestPanle dictSuggestPanle = null;
  /**
   * True while the result view shows the index page; showIndex and hideIndex test it, so each acts
   * only on a real change of state.
   */
  private boolean isShowingIndex = false;
  /**
   * Written only by the language listener, true for English; hideIndex brings the suggestion panel
   * back only when it is true.
   */
  private boolean isShowingSuggest = false;
  /**
   * Set when a web lookup returns no result, so that queryInLocal repeats a local lookup even for
   * the word that is already the current query; queryInLocal clears it again.
   */
  private boolean isWebQueryFailed = false;
  private DictPronounceControlButton doPronunceBtn = null;
  private View btnControl = null;
  private Context mainContext = null;
  private SelectLanguageButton selectLanguage = null;
  private ImageButton dictSuggestButton = null;
  private ListView dictSuggestList = null;
  private UpdateHistoryReceiver historyUpdateReceiver = null;
  /**
   * When false, the next afterTextChanged call is skipped and sets it back to true; updateQuery
   * clears it before its own setText because it runs its own query.
   */
  private boolean isQueryFromTextChange = true;
  /** The input's watcher, replaced each time init binds the views again. */
  private TextWatcher queryWatcher = null;
  
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
   
    super.onCreate(savedInstanceState);
    setContentView(R.layout.main_dict);
    
    // Registered here and unregistered in onDestroy, so the receiver stays live while the screen
    // is paused.
    historyUpdateReceiver = new UpdateHistoryReceiver();
    IntentFilter filter = new IntentFilter();
    filter.addAction("history_word_clear");
    registerReceiver(historyUpdateReceiver, filter);
  }
  
  /**
   * On a history_word_clear broadcast whose history extra is 0, re-evaluates both arrows because
   * the history behind them has changed; a missing extra also reads as 0, the default of
   * Bundle.getInt.
   */
  private class UpdateHistoryReceiver extends BroadcastReceiver{
    
    @Override
    public void onReceive(Context context, Intent intent) {
      
      int history = intent.getExtras().getInt("history");
      
      if(history == 0){
        setNextButtonEnabled();
        setPrevButtonEnabled();
      }
    }
  }

  @Override
  protected void onResume() {

    // init runs on every resume, so views, listeners and the suggestion panel are bound again each
    // time; the input's earlier watcher is removed first.
    init();
    DictApplication.getInstance().TryToUploadStatistic(this);
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    // Needs the views that init has just bound; it may start a query for a word handed over
    // through the application bundle.
    doBeforeStart();
    // An empty shared query brings the index page back; otherwise hideIndex restores the
    // suggestion panel only if the index was showing.
    if(TextUtils.isEmpty(getQueryStr())){
      showIndex();
    }
    else{
      hideIndex();
    }
    setNextButtonEnabled();
    setPrevButtonEnabled();
    super.onResume();
  }

  @Override
  protected void onPause() {
   
    super.onPause();
  }

  
  @Override
  protected void onDestroy() {

    unregisterReceiver(historyUpdateReceiver);
    super.onDestroy();
  }

  /**
   * Takes a word left in the application bundle, clears the bundle so it is used once, and copies
   * the shared query into the input box. For a bundle word the query is blanked afterwards so
   * doDictQuery sees the box text as new. Example: bundle word "apple" with an empty box puts
   * apple in the box, the watcher handles that text, then doDictQuery compares apple with "" and
   * runs it.
   */
  private void doBeforeStart(){
    
    boolean toQueryWord = false;
    Bundle bundle = DictApplication.getInstance().getBundle();
    if(bundle != null){
      setQueryStr(bundle.getString("key_word"));
      toQueryWord = true;
      DictApplication.getInstance().clearBundle();
    }
    
    if(getQueryStr().length() >= 0 && !getQueryStr().equals(inputBox.getText().toString())){
      
      inputBox.setText(getQueryStr());
      
      if(toQueryWord){
        setQueryStr("");
        doDictQuery();
      }
    }
  }
  
  
  /**
   * Binds every view and listener of the screen; since onResume calls it each time, each call
   * builds a new suggestion panel, web view client, JavaScript handler and text watcher.
   */
  private void init(){
    
    mainContext = this;
    
    addButton(R.id.DictNextButton, R.drawable.right_arrow, R.drawable.right_arrow_pressed);
    addButton(R.id.DictPreButton, R.drawable.left_arrow, R.drawable.left_arrow_pressed);
    addButton(R.id.DictHistoryButton, R.drawable.history_menu, R.drawable.history_menu_pressed);
    addButton(R.id.DictQueryButton, R.drawable.search_button, R.drawable.search_button_pressed);
    addButton(R.id.DictIconClearText);
  
    dictSuggestList = (ListView)findViewById(R.id.suggestListView);
    if(dictSuggestList != null){
      // The middle image is tiled in both directions, so the list background fills any size.
      Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.dict_list_bg_middle); 
      BitmapDrawable bd = new BitmapDrawable(bitmap); 
      bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT); 
      bd.setDither(true);
      
      dictSuggestList.setBackgroundDrawable(bd); 
    }
    
    View listButton = findViewById(R.id.list_show_hide);
    if(listButton != null){
      Bitmap bitmap = BitmapFactory.decodeResource(getResources(), R.drawable.list_bt_middle); 
      BitmapDrawable bd = new BitmapDrawable(bitmap); 
      bd.setTileModeXY(Shader.TileMode.REPEAT, Shader.TileMode.REPEAT); 
      bd.setDither(true);
      listButton.setBackgroundDrawable(bd);
    }
    
    
    dictSuggestButton = (ImageButton)findViewById(R.id.panleButton);
    
    dictSuggestPanle = new DictSuggestPanle(this, dictSuggestList, dictSuggestButton, findViewById(R.id.panleList), findViewById(R.id.dict_hide));
    // A picked suggestion is recorded in history, then the query is blanked so updateQuery treats
    // the word as new and runs it.
    dictSuggestPanle.setQueryChangedListener(new DictSuggestPanle.QueryChangedListener() {
      @Override
      public void queryChanged(String newQuery) {
        addToHistory(newQuery);
        setQueryStr("");
        updateQuery(newQuery);
        DictApplication.hideInputMethod(CopyOfMainDictActivity.this, inputBox);
        Log.d("TEST", "queryChanged " + newQuery);
      }
    });
    
    inputBox = (DictQueryInputView)findViewById(R.id.DictQueryBox);
    // Drops the watcher added by the previous init, so that one text change does not run several
    // watchers.
    inputBox.removeTextChangedListener(queryWatcher);
    if(getQueryStr().length() > 0){
      inputBox.setText(getQueryStr());
    }
    
    
    inputBox.setOnQueryRequestedListener(new DictQueryInputView.OnQueryRequestedListener() {
      @Override
      public void onQueryRequested(CharSequence str) {
        if(!TextUtils.isEmpty(str)){
          updateQuery(str.toString());
        }
      }
    });

    queryWatcher = new TextWatcher() {
      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
      }
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {
      }
      @Override
      public void afterTextChanged(Editable s) {
        
        
        // A change made by updateQuery is consumed here without a lookup, since updateQuery runs
        // its own query.
        if(!isQueryFromTextChange){
          Log.d("TEST", "addTextChangedListener " + isQueryFromTextChange);
          isQueryFromTextChange = true;
        }
        else{
          
          
          String inputText = inputBox.getText().toString();
          Log.d("TEST", "addTextChangedListener " + isQueryFromTextChange + " " + inputText);

          // Only spaces at both ends are cut; input made only of spaces becomes empty and shows
          // the index.
          String newStr = "";
          if(!TextUtils.isEmpty(inputText)){
            newStr = deleteStrSpace(inputText);
          }
          
          
          if(TextUtils.isEmpty(newStr)){
            setQueryStr("");
            showIndex();
          }
          else{
            // Other languages only record the query; their web lookup waits for Enter, the search
            // button or another call into doDictQuery.
            if(DictApplication.getInstance().getLanguageId() != Constant.ENGLISH_ID){
              hideIndex();
              setQueryStr(newStr);
            }
            else{
              hideIndex();
              // English refreshes suggestions from the untrimmed text and starts a local lookup on
              // each change; the result arrives later in gotRenderEvent as QUERY_LOCAL_DICT.
              dictSuggestPanle.changeSuggestList(inputBox.getText().toString());
              dictSuggestPanle.setPanleStatus(DictSuggestPanle.PANLE_ENABLE_OPEN);
              
              setQueryStr(newStr);
              QueryServer().asyncQueryLocalDict(getQueryStr(), CopyOfMainDictActivity.this);
              Log.d("TEST", "addTextChangedListener " + getQueryStr());
              
              
              btnControl.setVisibility(View.VISIBLE);
              doPronunceBtn.setQueryWord(getQueryStr());    
              doPronunceBtn.notifyBtnStateChange();
            }
          }
        }
       
        
      }
    };
    inputBox.addTextChangedListener(queryWatcher);
    // Enter on key down blanks the query so doDictQuery cannot skip the box text, runs it and
    // hides the keyboard; returning true consumes the key, and other keys return false so the view
    // handles them normally.
    inputBox.setOnKeyListener(new View.OnKeyListener() {
      
      
      @Override
      public boolean onKey(View v, int keyCode, KeyEvent event){
        
        if(event != null && event.getAction() == KeyEvent.ACTION_DOWN){
          switch(keyCode){
          case KeyEvent.KEYCODE_ENTER:
            
            setQueryStr("");
            doDictQuery();
            DictApplication.hideInputMethod(CopyOfMainDictActivity.this, inputBox);
            return true;
            default:
              break;
          
          }
        }
        
        return false;
      }
    });

    resultBox = (DictWebView)findViewById(R.id.DictQueryResult);
    
    // JavaScript stays on so the page can call the handler exposed under the name bridge.
    resultBox.getSettings().setJavaScriptEnabled(true);
 
    DictJavaScriptHandler handler = new DictJavaScriptHandler(true, resultBox);
 
    resultBox.addJavascriptInterface(handler, "bridge");
    // The client calls back into this activity as its QueryDictHandler, reaching queryWord,
    // queryBackWord and gotoOfflineDict.
    DictWebViewClient webClient = new DictWebViewClient(this);
    webClient.setDictHandler(this);
    resultBox.setWebViewClient(webClient);
    
    doPronunceBtn = (DictPronounceControlButton) findViewById(R.id.DictDoPronounce);
    btnControl = findViewById(R.id.mainDictBtns);
    
    selectLanguage = (SelectLanguageButton)findViewById(R.id.DictTypeSelector);
    selectLanguage.setLanguage(DictApplication.getInstance().getLanguageId());
    // Reads the application's current language, shows or hides suggestions to match, then blanks
    // the query so doDictQuery reruns the box text under that language.
    selectLanguage.setLanguageChangedListener(new SelectLanguageButton.LanguageChangedListener() {
      
      @Override
      public void languageChanged(int newLanguage) {

        // Suggestions are shown only for English.
        if(DictApplication.getInstance().getLanguageId() != Constant.ENGLISH_ID){
          isShowingSuggest = false;
         
        }else{
          isShowingSuggest = true;
        }
        
        if(!TextUtils.isEmpty(getQueryStr()) && isShowingSuggest == true){
          showSuggest();
          dictSuggestPanle.changeSuggestList(getQueryStr());
        }
        else{
          hideSuggest();
        }
        
        setQueryStr("");
        doDictQuery();
      }
    });
  }
  
  /**
   * Runs the box text only when it differs from the shared query, so callers that need a rerun
   * blank the query first. The query is stored before the web-use notifier appears; the suggestion
   * refresh, the lookup and the button update happen only in onOK, and on cancel the query stays
   * stored with no lookup. Example: box text " cat " is stored as "cat", because setQueryStr trims
   * it.
   */
  private void doDictQuery(){

    String query = inputBox.getText().toString();
    if(!getQueryStr().equals(query)){
    
      setQueryStr(query); 
      
      DialogWebUseNotifier.getNotifyDlg(mainContext, new DialogWebUseNotifier.WebUseNotifierEventHandler() {
        
        @Override
        public void onOK() {
          dictSuggestPanle.changeSuggestList(getQueryStr());
          
          // English goes to the local or web-first path; any other language goes straight to
          // the web.
          if(Constant.ENGLISH_ID == DictApplication.getInstance().getLanguageId()){

            queryDict(getQueryStr());
          }
          else {
            queryWebDict(getQueryStr());
          }
          
          btnControl.setVisibility(View.VISIBLE);
          doPronunceBtn.setQueryWord(getQueryStr());   
          doPronunceBtn.notifyBtnStateChange();
        }
        
        @Override
        public void onCancel() {
        
        }
      });
    }
  }
  
  
  /**
   * Offers the stem and the stem with e added as the two choices; a pick runs through updateQuery.
   * Example: stem "mak" offers mak and make.
   */
  private void raiseSelectDialog(String fuzzyWord){
    
    final ArrayList<String> matchs = new ArrayList<String>();
    
    matchs.add(fuzzyWord);
    matchs.add(fuzzyWord + "e");
    
    Dialog dlg = new AlertDialog.Builder(CopyOfMainDictActivity.this)
    .setTitle(R.string.select_stemmer_result)
    .setItems(matchs.toArray(new CharSequence[0]), new DialogInterface.OnClickListener() {
         public void onClick(DialogInterface dialog, int item) {
            String selWord = matchs.get(item);     
            updateQuery(selWord);
         }
     })
     .create();
    
    dlg.show();
  }
  
  /**
   * Adding a word can change whether the arrows can move, so both are checked again.
   */
  private void addToHistory(String str){
    QueryWordsHistory.getInstance().addHistory(str);
    setNextButtonEnabled();
    setPrevButtonEnabled();
  }
  
  /**
   * A word already in the server's buffer is shown at once; otherwise an async web lookup starts
   * and its result returns through gotRenderEvent as QUERY_WEB_DICT. An empty query shows the
   * index instead.
   */
  private void queryWebDict(String query){
    
    if(TextUtils.isEmpty(query)){
      showIndex();     
    }else{
      
      if(QueryServer() != null){
        String r = QueryServer().queryWordInBuffer(query);
        
        if(r == null){
          QueryServer().asyncQueryWebDict(query, this);
        }
        else{
          resultBox.loadHtmlContent(r);
        }
      }
    } 
  }
  
  /**
   * English path: the web-first setting chooses the web lookup or the local one; with no server
   * nothing happens.
   */
  private void queryDict(String query){    
    if(QueryServer() != null){
      
      if(DictApplication.getInstance().isQueryWebFirst())
      {
        queryWebDict(query);
      }
      else{
        QueryServer().asyncQueryLocalDict(query, this);
      } 
    }
  }
  
  /**
   * Puts a word in the box as if typed, with the cursor at the end, and runs it. The watcher is
   * told to skip this setText, and the query is blanked so doDictQuery sees a change. Nothing
   * happens when the word is already the current query, for example a history pick equal to the
   * word on screen.
   */
  private void updateQuery(String query){
  
    if(!TextUtils.equals(query, getQueryStr())){
      isQueryFromTextChange = false;
      inputBox.setText(query);
      inputBox.setSelection(inputBox.length());
      setQueryStr("");
      doDictQuery();     
    }

  }
  
  /**
   * Shows the panel and switches the left frame to its content images; hideSuggest switches back
   * to the index images, so frame and panel stay matched.
   */
  protected void showSuggest(){
    
    findViewById(R.id.dictsuggestpanle).setVisibility(View.VISIBLE);
    
    ((ImageView)findViewById(R.id.content_lt)).setBackgroundResource(R.drawable.content_lt);
    ((ImageView)findViewById(R.id.content_lb)).setBackgroundResource(R.drawable.content_lb);
    ((ImageView)findViewById(R.id.webLeft)).setBackgroundResource(R.drawable.content_l);
    
  }
  
  protected void hideSuggest(){
    
    findViewById(R.id.dictsuggestpanle).setVisibility(View.GONE);
    
    ((ImageView)findViewById(R.id.content_lt)).setBackgroundResource(R.drawable.index_lt);
    ((ImageView)findViewById(R.id.content_lb)).setBackgroundResource(R.drawable.index_lb);
    ((ImageView)findViewById(R.id.webLeft)).setBackgroundResource(R.drawable.index_l);
  }
  
  /**
   * Clears the web view cache, shows the index page, hides the suggestions and the pronounce
   * buttons; later calls do nothing until hideIndex resets the flag.
   */
  protected void showIndex(){
    if(!isShowingIndex){
      isShowingIndex = true;

      
      hideSuggest();
      
      resultBox.clearCache(true);
      resultBox.showIndex();
      
      btnControl.setVisibility(View.GONE); 
    }
  }
  
  /**
   * Only resets the flag and restores suggestions; the result page itself is replaced by the next
   * render.
   */
  protected void hideIndex(){
    if(isShowingIndex){
      isShowingIndex = false;
      if(isShowingSuggest){
        showSuggest();
      }
    }
  }
  
  /**
   * Fallback after a failed web lookup: the failure flag forces a local lookup even for the word
   * already in the shared query, and is cleared so later calls compare normally.
   */
  protected void queryInLocal(String word){
    if(TextUtils.isEmpty(word)){
      showIndex();
    }
    else{
      hideIndex();
      if(QueryServer() != null){
        if(!getQueryStr().equals(word) || isWebQueryFailed){
          isWebQueryFailed = false;
          setQueryStr(word);
          QueryServer().asyncQueryLocalDict(word, this);
        }
      }
    }
  }
  
  /**
   * Moves the history cursor and shows the word there; onClick then refreshes both arrows.
   */
  protected void doMoveNext(){
    updateQuery(QueryWordsHistory.getInstance().moveNext());
  }
  
  protected void doMovePrev(){
    updateQuery(QueryWordsHistory.getInstance().movePrevious());    
  }

  /**
   * An enabled arrow gets its normal image and the pressed-image touch listener again; a disabled
   * one gets its greyed image.
   */
  protected void setNextButtonEnabled(){
    if(QueryWordsHistory.getInstance().enableMoveNext()){
      findViewById(R.id.DictNextButton).setEnabled(true);
      findViewById(R.id.DictNextButton).setBackgroundResource(R.drawable.right_arrow);
      addButton(R.id.DictNextButton, R.drawable.right_arrow, R.drawable.right_arrow_pressed);
    }else{
      findViewById(R.id.DictNextButton).setEnabled(false);
      findViewById(R.id.DictNextButton).setBackgroundResource(R.drawable.right_arrow_none);     
    }
  }
  
  protected void setPrevButtonEnabled(){
    if(QueryWordsHistory.getInstance().enableMovePrevious()){
      findViewById(R.id.DictPreButton).setEnabled(true);
      findViewById(R.id.DictPreButton).setBackgroundResource(R.drawable.left_arrow);
      addButton(R.id.DictPreButton, R.drawable.left_arrow, R.drawable.left_arrow_pressed);
    }else{
      findViewById(R.id.DictPreButton).setEnabled(false);
      findViewById(R.id.DictPreButton).setBackgroundResource(R.drawable.left_arrow_none);    
    }
  }
  
  /**
   * An empty history shows a short tip instead of the dialog; a picked word runs through
   * updateQuery.
   */
  protected void doShowHistory(){

    if(!QueryWordsHistory.getInstance().isEmpty()){
      QueryWordsHistory.getInstance().showHistoryDialog(this, new QueryBaseHistory.HistoryPickCallback() {
        @Override
        public void pickHistory(String word) {
          updateQuery(word);
        }
      });
    }else{
      Toast.makeText(this, R.string.empty_history_tip, Toast.LENGTH_SHORT).show();     
    }
  }
  
  @Override
  public void onClick(View v) {
 
    switch(v.getId()){
    case R.id.DictPreButton:
      doMovePrev();
      setNextButtonEnabled();
      setPrevButtonEnabled();
      break;
    case R.id.DictNextButton:
      doMoveNext();
      setNextButtonEnabled();
      setPrevButtonEnabled();
      break;
    // Emptying the box makes the watcher blank the query and show the index.
    case R.id.DictIconClearText:
      inputBox.setText("");
      setQueryStr("");
      DictApplication.hideInputMethod(CopyOfMainDictActivity.this, inputBox);
      break;
    // Blanking first makes the box text run even when it matches the last query.
    case R.id.DictQueryButton:
      setQueryStr("");
      doDictQuery();
      DictApplication.hideInputMethod(CopyOfMainDictActivity.this, inputBox);
      break;
    case R.id.DictHistoryButton:
      doShowHistory();
      break;
    default:
      break;
    }
  }
  @Override
  public void beforeLoading(int queryEvent) {

    switch(queryEvent){
    // Only the web dictionary query shows a loading indicator in the result view.
    case WebDictQueryServer.QUERY_WEB_DICT:
      
      resultBox.showStartLoadingForDict();
      break;
    default:
      break;
    }
    
  }
  
  /**
   * Removes the loading indicator that beforeLoading showed for a web lookup.
   */
  @Override
  public void endLoading(int queryEvent) {
    
    switch(queryEvent){
    case WebDictQueryServer.QUERY_WEB_DICT:
      
      resultBox.showCancelLoading();
      break;
    default:
      break;
    }
  }

  @Override
  public void gotRenderEvent(int event, Object object) {
    
    switch(event){
    case WebDictQueryServer.QUERY_LOCAL_DICT:
      // A local result that arrives after the query was cleared is dropped in favour of the index,
      // and this branch skips the pronounce refresh.
      if(TextUtils.isEmpty(getQueryStr())){
        showIndex();
        break;
      }else{
        hideIndex();
        if(object != null){
          YDDictEntities.YDLocalDictEntity localDict = (YDDictEntities.YDLocalDictEntity)object;
          resultBox.showLocalDict(localDict);
          // An empty local entry hides the pronounce buttons; a null result leaves them as they
          // were.
          if(!localDict.isEmpty()){
            btnControl.setVisibility(View.VISIBLE);
          }else{
            btnControl.setVisibility(View.GONE);
          }
        }
      }
      
      doPronunceBtn.notifyBtnStateChange();
      
      break;
    case WebDictQueryServer.QUERY_WEB_DICT:
      // the result is null when the request failed
      if(object == null){
        resultBox.notifyConnectFailed();
        isWebQueryFailed = true;
        // Marks the failure so queryInLocal looks up the trimmed box text locally even when it
        // matches the current query.
        queryInLocal(inputBox.getText().toString().trim());
      }
      else{
          YDDictEntities.YDWebDictEntity webDict = (YDDictEntities.YDWebDictEntity)object;
          resultBox.showAndBufferWebDict(webDict, QueryWordsHistory.getInstance());
          // A web result whose text contains the app's sorry message is treated as not found and
          // hides the pronounce buttons.
          if(webDict.result.contains(DictApplication.getInstance().getString(R.string.dict_sorry_msg))){
              btnControl.setVisibility(View.GONE);
          }
          else{
              btnControl.setVisibility(View.VISIBLE);
          }
      }
      
      doPronunceBtn.notifyBtnStateChange();
      
      break;
    default:
      break;
    }
    
  }
  
  
  
  @Override
  public void gotoOfflineDict() {

  }

  @Override
  public void queryBackWord(String word) {
    
    // A word in the local dictionary runs as it is; otherwise it is stemmed, and a stem flagged by
    // hasDup lets the user choose between the stem and the stem with e.
    if(QueryServer().inLocalDict(word)){
      updateQuery(word);
    }
    else{
      DictWordStemmer wordStem = new DictWordStemmer(word);
      if(!wordStem.hasDup()){
        updateQuery(wordStem.toString());
      }else{
        raiseSelectDialog(wordStem.toString());
      }
    }
  }

  @Override
  public void queryWord(String word) {
    
    // Non-empty words go into history first so the arrows update; then the word goes into the box
    // and a web lookup starts, even for English.
    if(!TextUtils.isEmpty(word)){
      addToHistory(word);
    }
    
    updateQuery(word);
    queryWebDict(word);
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {

    super.onConfigurationChanged(newConfig);
  }
  
  
  
  
}
