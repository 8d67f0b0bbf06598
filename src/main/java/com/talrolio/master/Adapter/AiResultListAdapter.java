/*
 * Shows AI result records in a RecyclerView, one item_ai_result row each, with the record's
 * creation time string, type name and result in three text views. Tapping a row opens
 * AiResultInfoActivity and passes that record's ID as the "ID" extra. Binding, item count and
 * clicks all read the same list given to the constructor.
 */
package com.talrolio.master.Adapter;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.talrolio.master.Enity.AiResultListData;
import com.talrolio.master.R;
import com.talrolio.master.UI.AiResultInfoActivity;

import java.util.List;

public class AiResultListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Kept by reference, so the adapter sees whatever the caller's list holds at each bind and
     * count.
     */
    private List<AiResultListData.Data> dataList;

    public AiResultListAdapter(List<AiResultListData.Data> dataList) {
        this.dataList = dataList;
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_ai_result, parent, false);
        return new AiResultHolder(view);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
        // onCreateViewHolder only ever creates AiResultHolder, so this check passes for every row
        // here.
        if (holder instanceof AiResultHolder) {
            AiResultListData.Data data = dataList.get(position);

            AiResultHolder resultHolder = (AiResultHolder) holder;
            resultHolder.dateTv.setText(data.getCreateTimeStr());
            resultHolder.typeTv.setText(data.getTypeName());
            resultHolder.resultTv.setText(data.getResult());
        }
    }

    @Override
    public int getItemCount() {
        return dataList.size();
    }

    class AiResultHolder extends RecyclerView.ViewHolder {

        private TextView dateTv, typeTv, resultTv;

        AiResultHolder(View itemView) {
            super(itemView);

            dateTv = itemView.findViewById(R.id.date_tv);
            typeTv = itemView.findViewById(R.id.type_tv);
            resultTv = itemView.findViewById(R.id.result_tv);
            // The listener is set once per holder and reads the position only at click time, so a
            // recycled holder opens the record it currently shows.
            itemView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(itemView.getContext(), AiResultInfoActivity.class);
                    // getAdapterPosition gives the row's current place in dataList, and that
                    // entry's ID becomes the "ID" extra.
                    intent.putExtra("ID", dataList.get(getAdapterPosition()).getID());
                    itemView.getContext().startActivity(intent);
                }
            });
        }

    }

}
