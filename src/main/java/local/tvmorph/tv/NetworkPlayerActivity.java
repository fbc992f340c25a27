/*
 * Plays network media through PlayerActivity; for live items, channel and vertical D-pad keys
 * become a request to the network page for the adjacent item.
 */
package local.tvmorph.tv;

import android.view.KeyEvent;

/** Channel zapping for live network media is delegated to the network view's web UI. */
public class NetworkPlayerActivity extends PlayerActivity {
    @Override public boolean dispatchKeyEvent(KeyEvent event){
        int code=event.getKeyCode();
        if(getIntent().getBooleanExtra("live",false)&&(code==KeyEvent.KEYCODE_CHANNEL_UP||code==KeyEvent.KEYCODE_CHANNEL_DOWN||code==KeyEvent.KEYCODE_DPAD_UP||code==KeyEvent.KEYCODE_DPAD_DOWN)){
            // Only the first key-down acts, giving +1 for up and -1 for down; repeats and key-ups
            // are still consumed.
            if(event.getAction()==KeyEvent.ACTION_DOWN&&event.getRepeatCount()==0)adjacent(code==KeyEvent.KEYCODE_CHANNEL_UP||code==KeyEvent.KEYCODE_DPAD_UP?1:-1);
            return true;
        }
        return super.dispatchKeyEvent(event);
    }
    /**
     * Does nothing if the network view is gone; this player finishes only when the page answers
     * "true".
     */
    @Override protected void adjacent(int direction){
        NetworkActivity owner=NetworkOwner.current;
        if(owner!=null&&owner.web!=null)owner.runOnUiThread(()->{
            if(owner.web!=null)owner.web.evaluateJavascript("window.NetworkUI&&NetworkUI.adjacent("+direction+")",value->{if("true".equals(value))finish();});
        });
    }
}
