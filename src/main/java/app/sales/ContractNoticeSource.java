/*
 * Report source for contract notices. It runs the INF_CONTRATOS_AVISOS procedure with five values
 * from the parameter map and builds ContractNoticePage views. It holds the pending-key set passed
 * in by ContractNoticePrinting and the pendingOnly flag that the page sets.
 */
package app.sales;

import bd4.jdbc.SQLQuery;

import java.awt.Rectangle;
import java.util.Set;

import lib.util.XMap;

/**
 * Contract Notice Source
 *
 */
class ContractNoticeSource extends NoticesPrintReport {

 @Override
 public ReportSection2 createView( Rectangle rect , XMap rp )
 {
  return new ContractNoticePage( this , rect , rp );
 }

 @Override
 protected SQLQuery runQuery( XMap rp )
 {
  SQLQuery q = createQuery( "CALL " + "INF_CONTRATOS_AVISOS" + " (" + "?,?,?,?,?" + ")" );
  int i = 1;
  q.set( i++ ,
             rp.get( "PENDIENTE" ) );
  q.set( i++ ,
             rp.get( "FECHAINI" ) );
  q.set( i++ ,
             rp.get( "FECHAFIN" ) );
  q.set( i++ ,
             rp.get( "DEPARTAMENTO" ) );
  q.set( i++ ,
             rp.get( "FORMATO" ) );
  q.run();
  return q;
 }

 final void addPendingKey()
 {
  synchronized ( pendingKeys ) {
   SQLQuery source = getQuery();
   // Builds the key from ANYO, a comma, then NUMERO, which is the format getPendingEntries splits
   // apart again.
   StringBuilder builder = new StringBuilder( 14 );
   builder.append( source.get( "ANYO" ) );
   builder.append( ',' );
   builder.append( source.get( "NUMERO" ) );
   pendingKeys.add( builder.toString() );
  }
 }

 boolean pendingOnly;
 private final Set pendingKeys;

 ContractNoticeSource( Set pendingKeys )
 {
  this.pendingKeys = pendingKeys;
 }
};
