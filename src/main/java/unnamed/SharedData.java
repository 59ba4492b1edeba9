package unnamed;

// Inputs of the friend detail page (id 111)
public final class SharedData {
   public static FriendInfo currentFriend;
   public static String sourceTitle;
}
