/*
 * Collects the subscribers of one escalation step, identified by position and function name. It
 * can render their IDs as one comma-separated string ordered by each subscriber's own position.
 */
package de.ixmeTor.ACCApp.misc;

import de.ixmeTor.ACCApp.subscriber.SubscriberHermes;

import java.util.ArrayList;

public class EscalationStepHermes {
    private int position;
    private String functionName;
    private ArrayList<SubscriberHermes> subscribers;
    private String separator = ", ";


    public EscalationStepHermes(int pos, String funcName){
        position = pos;
        functionName = funcName;

        subscribers = new ArrayList<SubscriberHermes>();
    }


    public int getPosition() {
        return position;
    }

    public String getFunctionName(){
        return functionName;
    }

    public void addSubscriberHermes(SubscriberHermes subscriber){
        subscribers.add(subscriber);
    }

    /**
     * ArrayList.remove drops only the first matching entry, and matching uses equals.
     */
    public void removeSubscriberHermes(SubscriberHermes subscriber){
        if(subscribers.contains(subscriber)){
            subscribers.remove(subscriber);
        }
    }

    /**
     * Places each subscriber ID at the index given by its position, then joins the slots with ",
     * ". A position beyond size minus 1 is skipped, and an empty slot appends "null". For example,
     * two subscribers at positions 0 and 2 give "id0, null".
     */
    public String getSubscribers(){
        String[] orderedSubscribers = new String[subscribers.size()];

        for(SubscriberHermes subscriber : subscribers){
            if(subscriber.get_position() <= orderedSubscribers.length - 1){
                orderedSubscribers[subscriber.get_position()] = subscriber.get_subscriberID();
            }
        }

        StringBuilder builder = new StringBuilder();

        Boolean first = true;
        for(String subscriberName : orderedSubscribers){
            if(!first){
                builder.append(separator);
            }
            builder.append(subscriberName);
            first = false;
        }

        return builder.toString();
    }
}
