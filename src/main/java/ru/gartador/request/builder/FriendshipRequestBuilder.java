/*
 * Groups the friendship request builders: a shared base adds the target user id, and five nested
 * subclasses each pick an Operation and the int returned by getResultRelation. A caller creates
 * the subclass for the action, calls setUserId, and can read getResultRelation afterwards; no code
 * here adds that int to the request.
 */
package ru.gartador.request.builder;

import android.content.Context;

import ru.gartador.request.Operation;
import ru.gartador.request.RequestBuilder;
import ru.gartador.utils.RequestPerformer;

public abstract class FriendshipRequestBuilder extends RequestBuilder
{
    /**
     * Protected, so only subclasses such as the nested ones can call it.
     */
    protected FriendshipRequestBuilder(Context context, RequestPerformer<?> preformer)
    {
        super(context, preformer);
    }
    
    /**
     * Sends the id as its decimal string under "user_id", e.g. 7 becomes "7".
     */
    public FriendshipRequestBuilder setUserId(long id)
    {
        addSimpleParameter("user_id", String.valueOf(id));
        return this;
    }
    
    /**
     * Each nested subclass returns a fixed value: 3 for propose, 1 for accept and 0 for deny,
     * delete and cancel.
     */
    public abstract int getResultRelation();
    
    public static class ProposeFriendshipRequestBuilder extends FriendshipRequestBuilder
    {
        public ProposeFriendshipRequestBuilder(Context context, RequestPerformer<?> preformer)
        {
            super(context, preformer);
        }
        
        @Override
        public int getResultRelation()
        {
            return 3;
        }
        
        @Override
        public Operation getOperation()
        {
            return Operation.FRIENDSHIP_PROPOSE;
        }
    }

    public static class AcceptFriendshipRequestBuilder extends FriendshipRequestBuilder
    {
        public AcceptFriendshipRequestBuilder(Context context, RequestPerformer<?> preformer)
        {
            super(context, preformer);
        }
        
        @Override
        public int getResultRelation()
        {
            return 1;
        }
        
        @Override
        public Operation getOperation()
        {
            return Operation.FRIENDSHIP_ACCEPT;
        }
    }

    public static class DenyFriendshipRequestBuilder extends FriendshipRequestBuilder
    {
        public DenyFriendshipRequestBuilder(Context context, RequestPerformer<?> preformer)
        {
            super(context, preformer);
        }
        
        @Override
        public int getResultRelation()
        {
            // Deny, delete and cancel all return 0, so this value alone cannot tell those three
            // apart; use getOperation for that.
            return 0;
        }
        
        @Override
        public Operation getOperation()
        {
            return Operation.FRIENDSHIP_DENY;
        }
    }

    public static class DeleteFriendshipRequestBuilder extends FriendshipRequestBuilder
    {
        public DeleteFriendshipRequestBuilder(Context context, RequestPerformer<?> preformer)
        {
            super(context, preformer);
        }
        
        @Override
        public int getResultRelation()
        {
            return 0;
        }
        
        @Override
        public Operation getOperation()
        {
            return Operation.FRIENDSHIP_DELETE;
        }
    }
    
    public static class CancelFriendshipRequestBuilder extends FriendshipRequestBuilder
    {
        public CancelFriendshipRequestBuilder(Context context, RequestPerformer<?> preformer)
        {
            super(context, preformer);
        }
        
        @Override
        public int getResultRelation()
        {
            return 0;
        }
        
        @Override
        public Operation getOperation()
        {
            return Operation.FRIENDSHIP_CANCEL;
        }
    }
}
