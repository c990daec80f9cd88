/*
 * Base for the dictionary screens: the current query and the query server live in static fields,
 * so every instance of every subclass reads and writes the same values. setQueryStr trims spaces
 * at both ends as the query is stored. The addButton helpers send a view's clicks to the
 * activity's onClick and can swap in a pressed image while it is touched. The menu, click and
 * query-event callbacks are empty defaults that subclasses override.
 */
package com.youdao.dictpad.Activity;

import android.app.Activity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.PopupMenu;

import com.youdao.dictpad.webengine.WebDictQueryServer;

public class DictBaseActivity extends Activity implements PopupMenu.OnMenuItemClickListener, View.OnClickListener, WebDictQueryServer.QueryEventHandler {
  
  private static String nowQueryStr = "";
  private static WebDictQueryServer queryServer = null;
  
  private PopupMenu dictMenu = null;
  
  /**
   * Shows the pressed image on touch down and the normal one on touch up; returning false leaves
   * the event unconsumed, so the click listener still fires.
   */
  public class OnTouchListenerEx implements View.OnTouchListener{
    
    private int imgRes = 0;
    private int imgPressedRes = 0;
    
    public OnTouchListenerEx(int imgRes, int imgPressedRes){
      this.imgRes = imgRes;
      this.imgPressedRes = imgPressedRes;
    }
    
    @Override
    public boolean onTouch(View v, MotionEvent event) {
      
      if(event.getAction() == MotionEvent.ACTION_DOWN){
        v.setBackgroundResource(imgPressedRes);
      }else if(event.getAction() == MotionEvent.ACTION_UP){
        v.setBackgroundResource(imgRes);
      }
      return false;
    }
  }
  
  /**
   * Cuts spaces at both ends only, not other whitespace; null gives "". Example: "  go " gives
   * "go", and "   " moves start to 3 and end to -1, giving "". A string with no space at either
   * end is returned as it is.
   */
  public static String deleteStrSpace(String str){
    
    String result = "";
    if(str == null){
      result = "";
    }else{
      result = str; 
      int len = str.length();
      if(len > 0 && (str.charAt(0) == ' ' || str.charAt(len - 1) == ' ')){
        int start = 0;
        int end = str.length() - 1;
        do{
          if(str.charAt(start) == ' '){
            start ++;
          }else{
            break;
          }
        }
        while(start < len);
        do{
          if(str.charAt(end) == ' '){
            end --;
          }else{
            break;
          }
        }while(end >= 0);
        
        if(start < len && end >= 0){
          result = str.substring(start, end + 1);
        }
        else{
          result = "";
        }
      }
    }
    
    return result;
  }
  
  /**
   * A null argument leaves the current query unchanged.
   */
  public static void setQueryStr(String queryStr){
    if(queryStr != null){
      nowQueryStr = deleteStrSpace(queryStr);
    }
  }
  
  public static String getQueryStr(){
    return nowQueryStr;
  }
  
  public static WebDictQueryServer QueryServer(){
    return queryServer;
  }
  
  public static void setQueryServer(WebDictQueryServer QS){
    queryServer = QS;
  }
  
  /**
   * Stops the shared server and drops it; QueryServer then returns null until setQueryServer runs
   * again.
   */
  public static void interruptQueryServer(){
    if(queryServer != null){
      queryServer.interrupt();
      queryServer = null;
    }
  }
  
  protected PopupMenu dictMenu(){
    return dictMenu;
  }
  
  protected void initMenu(int menuRes, View menuButton){   
    dictMenu = new PopupMenu(this, menuButton);
    dictMenu.setOnMenuItemClickListener(this);
    dictMenu.getMenuInflater().inflate(menuRes, dictMenu.getMenu());
  }
  
  protected View addButton(int buttonRes){
    View v = findViewById(buttonRes);
    if(v != null){
      v.setOnClickListener(this);
    }
    return v;
  }
  
  /**
   * The view must exist in the layout, because the touch listener is set without a null check.
   */
  protected View addButton(int buttonRes, int imgRes, int imgPressedRes){
    View v = addButton(buttonRes);    
    v.setOnTouchListener(new OnTouchListenerEx(imgRes, imgPressedRes));
    return v;
  }

  @Override
  public boolean onMenuItemClick(MenuItem item) {
    return true;
  }

  @Override
  public void onClick(View v) {

  }
  
  @Override
  public void beforeLoading(int queryEvent) {
  }
  
  @Override
  public void endLoading(int queryEvent) {  
  }

  @Override
  public void gotRenderEvent(int event, Object object) {
  }
}
