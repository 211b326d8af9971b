/*
 * List adapter that shows Message objects in rows built from message_list_item. getView fills the
 * received date and time, the text, and two icons: one for come or gone and one for the
 * acknowledgement state, both resolved through MessageIconHandler.
 */
package de.ixmeTor.ACCApp.message;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import de.ixmeTor.ACCApp.R;
import de.ixmeTor.ACCApp.helper.DateToStringConverter;

import java.util.List;

public class MessageAdapter extends ArrayAdapter<Message> {

    public MessageAdapter(Context context, int itemLayoutId, List<Message> messageItems) {
        super(context, itemLayoutId, messageItems);
    }

    /**
     * Adds items one at a time through ArrayAdapter.add, so each item goes through the same path
     * as a single add.
     */
    public void addAll(List<Message> items) {
        for (Message item : items) {
            this.add(item);
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        Message currentItem = getItem(position);

        View itemView;
        // Recycles the old row when Android passes one in, so every field below must be set on
        // each call or stale values from another message would stay visible.
        if (convertView != null)
            itemView = convertView;
        else
            itemView = View.inflate(getContext(), R.layout.message_list_item, null);

        //Time received
        TextView dateTextView = itemView.findViewById(R.id.textViewDate);
        // Date and time both come from getReceivedTime, so the shown time is when the message was
        // received, not when it came or went.
        dateTextView.setText(DateToStringConverter.getDateAsShortString(currentItem.getReceivedTime()));

        TextView timeTextView = itemView.findViewById(R.id.textViewTime);
        timeTextView.setText(DateToStringConverter.getTimeAsString(currentItem.getReceivedTime()));

        //Message text
        TextView messageTextTextView = itemView.findViewById(R.id.textViewMessageText);
        messageTextTextView.setText(currentItem.getText());

        //Icons
        ImageView messageComeGoneStateImageView = itemView.findViewById(R.id.imageViewMessageComeGoneState);
        ImageView messageStateImageView = itemView.findViewById(R.id.imageViewMessageState);

        // Icons are resolved from the message's own gone flag and state each time a row is bound.
        int msgGoneResourceId = MessageIconHandler.getMessageComeGoneIcon(currentItem.getIsGone());
        messageComeGoneStateImageView.setImageResource(msgGoneResourceId);

        // getIconFromMessageState switches on the state, so a message whose state was never set
        // makes this throw.
        int msgAckStateResourceId = MessageIconHandler.getIconFromMessageState(currentItem.getState());
        messageStateImageView.setImageResource(msgAckStateResourceId);

        return itemView;
    }
}
