/*
 * Supplies chat messages to a list view from a list of OneMessageItem objects. getView inflates a
 * "from me" or "to me" layout depending on the commenter type. It then fills in the text, the
 * sender name and the formatted time.
 */
package su.quadarel.driver;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

public class OneMessageAdapter extends BaseAdapter {

	
	private ArrayList<Object>  allMessages;
	private LayoutInflater inflater;
	

	public OneMessageAdapter(SenderChat senderChat, ArrayList<Object> allMessages) {
		// Keeps the caller's list itself, so changes to it appear the next time the view asks for
		// the count or the items.
		this.allMessages=allMessages;
		
		//Интерфейс вывода на экран
		inflater=(LayoutInflater) senderChat.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
	}

	@Override
	public int getCount() {
		return allMessages.size();
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids are not stable when the list changes.
		return position;
	}
	
	@Override
	   public Object getItem(int position) {
	      return allMessages.get(position);
	   }
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		   View view;
		
		 
		// Every element must be a OneMessageItem, otherwise this cast throws ClassCastException.
		OneMessageItem oneMessageItem = (OneMessageItem) getItem(position);

		// Own messages and incoming ones use different layouts
		if (oneMessageItem.getCommenterType().equals("Driver")){
			view=inflater.inflate(R.layout.message_from_me_layout, parent, false);
		} else{
			view=inflater.inflate(R.layout.message_to_me_layout, parent, false);
		}  
	
		// Both layouts must contain messageTextView, nameView and timeView.
		TextView messageTextView=(TextView) view.findViewById(R.id.messageTextView);
		messageTextView.setText(oneMessageItem.getMessageText());


		TextView nameView=(TextView) view.findViewById(R.id.nameView);
		nameView.setText(oneMessageItem.getMessageName());
		TextView timeView=(TextView) view.findViewById(R.id.timeView);
		timeView.setText(oneMessageItem.getMessageTime());

		

		return view;
	}
	
	

}
