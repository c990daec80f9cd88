/*
 * Runs update checks and file downloads on one background thread that has its own Looper. Callers
 * post work through tryToUpdate, tryToUploadStatData and downloadFile, and run's Handler takes the
 * messages one at a time. A download posted from inside a listener therefore waits until the
 * current message finishes. For a check, UpdateHandler POSTs to a URL, parses the XML reply by
 * element path and hands the version and download source to an UpdateListener. A download goes to
 * a temporary file that is renamed into place, and every listener callback runs on this worker
 * thread.
 */
package com.youdao.dictpad.utils;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import javax.xml.parsers.SAXParser;
import javax.xml.parsers.SAXParserFactory;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

public class SyncUpdator extends Thread{
    
    /**
     * Carries a download request from downloadFile to the worker's DOWNLOAD_MESSAGE case.
     */
    public static class YDDownloadMessage
    {
        public String source;
        public String target;
        public UpdateListener listener;
        
        public YDDownloadMessage(String source, String target, UpdateListener listener)
        {
            this.source = source;
            this.target = target;
            this.listener = listener;
        }
    }
    
    /**
     * Carries a check request. versionElement and downloadElement are slash-separated element
     * paths such as root/version, matched against the full path from the document root.
     */
    public static class YDUpdateMessage
    {
        public String path;
        public String versionElement;
        public String downloadElement;
        public UpdateListener listener;
        public boolean isUserOption;
        
        public YDUpdateMessage(String path, String versionElement, String downloadElement, UpdateListener listener, boolean isUserOption)
        {
            this.path = path;
            this.versionElement = versionElement;
            this.downloadElement = downloadElement;
            this.listener = listener;
            this.isUserOption = isUserOption;
        }
    }
    
    /**
     * SAX handler that tracks the current element path and keeps the text of the elements whose
     * path equals versionElement or downloadElement. A field stays null when its element is
     * absent, and when an element occurs more than once the last occurrence wins.
     */
    public static class UpdateHandler extends BaseXmlHandler
    {
        public String version;
        public String downloadSource;
        protected String versionElement;
        protected String downloadElement;
        protected static final String ELEMENT_SEPARATOR = "/";
        private HttpClientUtils.HttpApnSetting apnSetting;
        
        protected StringBuffer path = new StringBuffer();
        
        public UpdateHandler(String versionElement, String downloadElement)
        {
            this.versionElement = versionElement;
            this.downloadElement = downloadElement;
            // Reads the static mContext, so a SyncUpdator must be constructed first.
            this.apnSetting = new HttpClientUtils.HttpApnSetting(mContext);
        }
        
        /**
         * Any exception during the request or the parse returns false. A successful parse returns
         * true even if neither element was found.
         */
        public boolean parseUpdate(String path)
        {
            boolean success = true;
            try
            {
                HttpClient client = new DefaultHttpClient();
                apnSetting.setApn(client);
                Log.d(TAG, path);
                HttpPost post = new HttpPost(path);
                HttpResponse response = client.execute(post);
                InputStream stream = response.getEntity().getContent();
                SAXParserFactory spf = SAXParserFactory.newInstance();
                // the path is built from localName
                spf.setNamespaceAware(true);
                SAXParser sp = spf.newSAXParser();
                XMLReader xr = sp.getXMLReader();
                // do not resolve external entities from the downloaded document
                try {
                    xr.setFeature("http://xml.org/sax/features/external-general-entities", false);
                    xr.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
                } catch (Exception ignored) {}
                xr.setContentHandler(this);
                xr.parse(new InputSource(stream));    
                stream.close();
            }
            catch(Exception ex)
            {
                success = false;
            }
            return success;
        }
        /**
         * The path is compared before its last element is removed, so it still names the element
         * being closed; for <update><version>2</version></update>, closing version sees
         * update/version.
         */
        public void endElement(String uri, String localName, String qName) throws SAXException {
            if(this.path.toString().equals(this.versionElement))
                version = trimBuffer(buffer);
            else if(this.path.toString().equals(this.downloadElement))
                downloadSource = trimBuffer(buffer);
            removeLastElement();
            super.endElement(uri, localName, qName);
        }
        
        @Override
        public void startElement(String uri, String localName, String qName,
                Attributes attributes) throws SAXException {
            appendElement(localName);
            super.startElement(uri, localName, qName, attributes);
        }
        /**
         * For nested elements the path grows as a/b/c, and the first element gets no leading
         * separator.
         */
        protected void appendElement(String element)
        {
            if(path.length() > 0)
                path.append(ELEMENT_SEPARATOR);
            path.append(element);
        }
        
        protected void removeLastElement()
        {
            // Cuts back to the last separator, so a path holding a single name becomes empty.
            int n = path.lastIndexOf(ELEMENT_SEPARATOR);
            if(n == -1)
                path.setLength(0);
            else 
                path.setLength(n);
        }
        
    }
    public interface UpdateListener {
        public void checkSuccess(String version, String source, boolean isUserOption);
        public void checkFailed();
        public void downloadSuccess(String target);
        public void downloadFailed();
    }
    /**
     * Static, so the context of the most recently built SyncUpdator is the one every UpdateHandler
     * uses.
     */
    public static Context mContext = null;
    public static final String TAG = "SyncUpdator";
    public SyncUpdator(Context context) {
        mContext = context;
    }
    public void tryToUpdate(String path, String versionElement, String downloadElement, UpdateListener listener, boolean isUserOption)
    {
        // Until start() has set the handler, the request is dropped and no callback ever runs.
        if(handler!=null)
        {
            Message msg = new Message();
            msg.what = UPDATE_MESSAGE;
            msg.obj = new YDUpdateMessage(path, versionElement, downloadElement, listener, isUserOption);
            handler.sendMessage(msg);
        }
    }
    
    public void tryToUploadStatData(String path, String versionElement, String downloadElement)
    {
        Message msg = new Message();
        msg.what = UPLOAD_STAT;
        // Does the same work as a check, but the result always goes to a new
        // DictIndexUpdateListener with isUserOption false.
        msg.obj = new YDUpdateMessage(path, versionElement, downloadElement, new DictIndexUpdateListener(this), false);
        handler.sendMessage(msg);
    }

    /**
     * The listener gets downloadSuccess or downloadFailed on the worker thread after the copy
     * ends.
     */
    public void downloadFile(String source, String target, UpdateListener listener)
    {
        Message msg = new Message();
        msg.what = DOWNLOAD_MESSAGE;
        msg.obj = new YDDownloadMessage(source, target, listener);
        handler.sendMessage(msg);
    }
    
    /**
     * Returns once the worker's handler exists, so that messages sent right after start are not
     * lost.
     */
    @Override
    public synchronized void start() {
        super.start();
        // start holds this object's monitor, and wait() releases it so that run can enter its
        // synchronized block and notify. The loop covers spurious wakeups. If interrupted, start
        // returns with handler possibly still null.
        while (handler == null) {
            try {
                wait();
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    @Override
    public void run() {
        // prepare must come before the Handler is built, since a Handler binds to the current
        // thread's Looper.
        Looper.prepare();
        handler = new Handler()
        {
            public void handleMessage(Message msg) {
                switch(msg.what)
                {
                    case UPDATE_MESSAGE:
                    {
                        YDUpdateMessage umsg = (YDUpdateMessage)msg.obj;
                        UpdateHandler uh = new UpdateHandler(umsg.versionElement, umsg.downloadElement);
                        if(uh.parseUpdate(umsg.path)){
                            Log.d(TAG, "checkSuceess will be called");
                            umsg.listener.checkSuccess(uh.version, uh.downloadSource, umsg.isUserOption);
                        }
                        else {
                            Log.d(TAG, "checkFailed will be called");
                            umsg.listener.checkFailed();
                        }
                        break;
                    }
                    case UPLOAD_STAT:
                        // Handled exactly like UPDATE_MESSAGE; only the listener differs, and
                        // tryToUploadStatData chooses it.
                        YDUpdateMessage umsg = (YDUpdateMessage)msg.obj;
                        UpdateHandler uh = new UpdateHandler(umsg.versionElement, umsg.downloadElement);
                        if(uh.parseUpdate(umsg.path)){
                            Log.d(TAG, "checkSuceess will be called");
                            umsg.listener.checkSuccess(uh.version, uh.downloadSource, umsg.isUserOption);
                        }
                        else {
                            Log.d(TAG, "checkFailed will be called");
                            umsg.listener.checkFailed();
                        }
                        break;
                    case DOWNLOAD_MESSAGE:
                        YDDownloadMessage dmsg = (YDDownloadMessage)msg.obj;
                        if(doDownloadFile(dmsg.source, dmsg.target))
                            dmsg.listener.downloadSuccess(dmsg.target);
                        else 
                            dmsg.listener.downloadFailed();
                        break;
                    default:
                        super.handleMessage(msg);
                        break;
                }
            }
        };
        // Wakes start() once handler is set; the synchronized block also makes the new handler
        // visible to the thread waiting in start.
        synchronized (this) {
            notifyAll();
        }
        // Blocks and handles messages until quit() stops the Looper.
        Looper.loop();
    }
    public void quit() {
        // Messages still queued are discarded when the Looper quits.
        handler.getLooper().quit();
    }
    
    public boolean doDownloadFile(String source, String target)
    {
        try {
            URL url = new URL(source);
            URLConnection connection = url.openConnection();
            InputStream input = connection.getInputStream();
            // Writing to target.tmp first means the file appears under the target name only after
            // a complete copy.
            File tmpFile = new File(target + ".tmp");
            FileOutputStream output = new FileOutputStream(tmpFile);
            byte[] buffer = new byte[1024];
            int nRead = input.read(buffer);
            while(nRead != -1)
            {
                output.write(buffer, 0, nRead);
                nRead = input.read(buffer);
            }
            output.flush();
            output.close();
            input.close();
            File dstFile = new File(target);
            // If the rename fails, the method returns false and the target is not replaced.
            if(tmpFile.renameTo(dstFile))
            {
                tmpFile.delete();
                return true;
            }
        }
        catch(Exception ex)
        {
            return false;
        }
        return false;
    }
    
    /**
     * Message codes dispatched in run's handleMessage; any other code goes to the default Handler
     * behaviour.
     */
    protected static final int UPDATE_MESSAGE = 1;
    protected static final int DOWNLOAD_MESSAGE = 2;
    protected static final int UPLOAD_STAT = 3;
    protected Handler handler;
}
