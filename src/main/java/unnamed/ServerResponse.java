package unnamed;

/**
 * One server reply. code is compared as a string, and "0" means ok.
 */
public final class ServerResponse {
   // "0" = ok
   public String code;
   public String message;
   // the challenge id, the key of its arena records
   public String recordKey;
}
