/*
 * Report job for contract notices that owns one TreeSet of printed notice keys, so a repeated key
 * is kept once. Every ContractNoticeSource it creates shares this set, and the dialog reads,
 * converts and clears it. Every access synchronizes on the set.
 */
package app.sales;

import java.util.Set;
import java.util.TreeSet;

import lib.util.XArray;

public class ContractNoticePrinting extends ReportJob {
 private final Set pendingKeys;

 public ContractNoticePrinting( AppContext2 context )
 {
  super( context, null );
  pendingKeys = new TreeSet();
  setTitle( "Contratos - Impresión de avisos" );
  new ContractNoticeDialog( this );
 }

 @Override
 public ReportTemplate createDocument()
 {
  return new ContractNoticeSource( pendingKeys );
 }

 final boolean hasPendingEntries()
 {
  boolean result = false;
  synchronized ( pendingKeys ) {
   result = !pendingKeys.isEmpty();
  }
  return result;
 }

 /**
  * A key such as "7,15" becomes the pair [7, 15]. A part that is not numeric throws
  * NumberFormatException.
  */
 final XArray getPendingEntries()
 {
  String[] parts;
  XArray p;

  XArray entries;
  synchronized ( pendingKeys ) {
   entries = new XArray( pendingKeys.size() );
   // Each key is "<year>,<number>"
   for ( String s : ( Set<String> )pendingKeys ) {
    parts = s.split( "," );
    assert parts.length == 2;
    p = new XArray( 2 );
    p.add( Integer.valueOf( parts[ 0 ] ) );
    p.add( Integer.valueOf( parts[ 1 ] ) );
    entries.add( p );
   }
  }
  return entries;
 }

 final void clearPendingEntries()
 {
  synchronized ( pendingKeys ) {
   pendingKeys.clear();
  }
 }
};
