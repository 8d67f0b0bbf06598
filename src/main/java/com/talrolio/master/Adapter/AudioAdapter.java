/*
 * Binds FileBean entries to rows of a CommonAdapter list, writing each recording's absolute path
 * and length into one text view.
 */
package com.talrolio.master.Adapter;

import android.content.Context;

import com.talrolio.master.Constant.ViewHolder;
import com.talrolio.master.Model.FileBean;
import com.talrolio.master.R;

import java.util.List;

public class AudioAdapter extends CommonAdapter<FileBean> {

    public AudioAdapter(Context context, List<FileBean> datas, int layoutId) {
        super(context, datas, layoutId);
    }

    @Override
    public void convert(ViewHolder holder, FileBean fileBean) {
        // A newline splits the text into two lines, and the length is shown with an s suffix for
        // seconds.
        holder.setTextView(R.id.item_tv, "录音文件：" + fileBean.getFile().getAbsolutePath() + "\n录音时长：" + fileBean.getFileLength() + "s");
    }

}
