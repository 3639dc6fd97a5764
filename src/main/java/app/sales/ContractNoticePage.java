/*
 * Page for contract notices. In pending-only mode, getPage adds the current row's key to the
 * shared pending set before NoticesPrintPage renders the page.
 */
package app.sales;

import java.awt.Rectangle;

import lib.util.XMap;

class ContractNoticePage extends NoticesPrintPage {

 @Override
 public ReportPage getPage(int index )
 {
  if ( source.pendingOnly && source.getQuery().hasNext() ) {
   source.addPendingKey();
  }
  return super.getPage( index );
 }

 final ContractNoticeSource source;

 ContractNoticePage( ContractNoticeSource source , Rectangle rect , XMap rp )
 {
  super( source , rect , rp );
  this.source = source;
  source.pendingOnly = rp.getBoolean( "PENDIENTE" );
 }
};
