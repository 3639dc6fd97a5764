/*
 * Registers stored-procedure names with the driver: registerAll makes 32 calls to
 * registerProcedure, each passing a procedure name and its implementing class on to
 * XDriver.addProcedure. registerTask and registerService forward to XDriver.addProcedureTask and
 * XDriver.addProcedureService in the same way, but registerAll calls neither of them.
 */
package app.sales;

import bd4.jdbc.XDriver;

/**
 * Registers the stored procedures with the driver.
 */
public class ProcedureRegistry
{
/**
 * Each line pairs the name a caller uses with the class that implements it. Adding a procedure
 * means writing one more line here. Renaming a name changes what callers must send.
 */
public static void registerAll()
{
  registerProcedure("CHECK_2FA", TwoFactorCheck.class);
  // DatabaseCopy reads the source and target from its two parameters and refuses to copy into a
  // target that already has tables.
  registerProcedure("COPY_DATABASE", DatabaseCopy.class);
  registerProcedure("COPY_TABLE", TableCopy.class);
  registerProcedure("DIFFERENT", DifferentCheck.class);
  registerProcedure("DISK_USAGE", DiskUsageQuery.class);
  registerProcedure("EXISTS", ExistsCheck.class);
  registerProcedure("FILES", FileListing.class);
  registerProcedure("FILES_DEBUG", FileListingDebug.class);
  registerProcedure("FRM_DOCS", DocumentStore.class);
  registerProcedure("FRM_TABLE", AbstractLineEditor.class);
  registerProcedure("GET_COLAUTO", AutoNumberAllocator.class);
  registerProcedure("GET_SELECT", QueryRowReader.class);
  registerProcedure("GET_WINDOW", PagedQueryLoader.class);
  registerProcedure("IMAGE_ADJUST", ImageColumnFixer.class);
  registerProcedure("INF_WALQUERY", AuditLogQuery.class);
  registerProcedure("INFORME", ReportTemplate.class);
  registerProcedure("INFORMEMAIL", ReportMailer.class);
  registerProcedure("INFORMEPDF", ReportGenerator.class);
  registerProcedure("INFORMESPDF", PdfReportQuery.class);
  registerProcedure("LINE_DELETE", RowRemover.class);
  registerProcedure("LINE_INSERT", RowInserter.class);
  registerProcedure("LINE_UPDATE", RowUpdater.class);
  registerProcedure("MAIL_TEST", TestEmailAction.class);
  registerProcedure("MULTI_DELETE", DeleteBatch.class);
  registerProcedure("MULTI_INSERT", InsertBatch.class);
  registerProcedure("MULTI_UPDATE", UpdateBatch.class);
  registerProcedure("QUERY", QueryCursor.class);
  registerProcedure("QUERYDEF", QueryDefinition.class);
  registerProcedure("QUERYTMP", TempQuery.class);
  registerProcedure("QUERYX", ExtendedQuery.class);
  registerProcedure("RECOVER", RecoverProcedure.class);
  registerProcedure("SAVEDATA", SaveData.class);
}

/**
 * Protected and static, so these helpers can be reached from the package and from subclasses
 * without an instance; each passes its arguments to the driver unchanged.
 */
protected static void registerProcedure(String name, Class clase){  XDriver.addProcedure(name,clase); }
protected static void registerTask(String name, Class clase){  XDriver.addProcedureTask(name,clase); }
protected static void registerService(String name, Class clase){  XDriver.addProcedureService(name,clase); }
}
