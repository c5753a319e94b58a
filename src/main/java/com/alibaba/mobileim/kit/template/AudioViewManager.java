/*
 * Binds template audio rows through TemplateViews and owns a ChattingPlayer plus the message now
 * playing. A row looks selected only when its message is mPlaying and the player still plays;
 * every tap changes that state and redraws the whole adapter, so the rows show the change on
 * rebind. refreshAudio forgets a finished message, and stopAudio releases the player.
 */
package com.alibaba.mobileim.kit.template;

import android.app.Activity;
import android.view.View;
import android.webkit.URLUtil;

import com.alibaba.mobileim.conversation.YWMessage;
import com.alibaba.mobileim.kit.chat.ChattingDetailAdapter;
import com.alibaba.mobileim.kit.common.ChattingPlayer;
import com.alibaba.mobileim.kit.contact.ContactHeadLoadHelper;
import com.alibaba.mobileim.lib.model.message.TemplateMessage;

import java.util.List;

/**
 * Rows of audio template messages (template id 20006): a tap plays the template's audio (its
 * data, when that is a url) and a second tap stops it.
 */
public class AudioViewManager {

    private Activity mContext;
    private List<YWMessage> mList;
    private ChattingDetailAdapter mAdapter;
    private View.OnLongClickListener mContentLongClickListener;
    private View.OnClickListener mHeadClickListener;
    private ChattingPlayer mPlayer = new ChattingPlayer();
    /**
     * Compared by identity with the bound message, so only the same object counts as the one
     * playing.
     */
    private TemplateMessage mPlaying;

    public AudioViewManager(Activity context, List<YWMessage> list, ChattingDetailAdapter adapter,
                            View.OnLongClickListener contentLongClickListener,
                            View.OnClickListener headClickListener, View.OnClickListener resendClickListener) {
        mContext = context;
        mList = list;
        mAdapter = adapter;
        mContentLongClickListener = contentLongClickListener;
        mHeadClickListener = headClickListener;
    }

    public View createConvertView() {
        return TemplateViews.createRow(mContext);
    }

    public void handleAudioView(View convertView, int position, ContactHeadLoadHelper helper) {
        final TemplateMessage message = TemplateViews.bindRow(convertView, mList, position, helper,
                mContentLongClickListener, mHeadClickListener);
        // With no template message, the row gets no selection state and no click handler.
        if (message == null) {
            return;
        }
        convertView.setSelected(message == mPlaying && mPlayer.isPlaying());
        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A second tap on the playing row stops it; a tap on a row whose data is not a
                // valid url only redraws.
                if (message == mPlaying && mPlayer.isPlaying()) {
                    stopAudio();
                } else if (URLUtil.isValidUrl(message.getData())) {
                    // The adapter's stopAudio runs before this manager starts the new clip.
                    mAdapter.stopAudio();
                    mPlaying = message;
                    mPlayer.play(message.getData());
                }
                mAdapter.notifyDataSetChanged();
            }
        });
    }

    /**
     * Forgets the playing message once its audio has ended.
     */
    public void refreshAudio() {
        // The end of playback is found by checking isPlaying at the time this is called.
        if (mPlaying != null && !mPlayer.isPlaying()) {
            mPlaying = null;
        }
    }

    public void stopAudio() {
        mPlayer.recycle();
        mPlaying = null;
    }
}
