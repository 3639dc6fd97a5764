/*
 * Dialog that asks for a destination folder and, once one is chosen, closes itself and starts a
 * DocumentTransfer of the query's records into that folder.
 */
package app.sales;

//============================================================================================
public class FolderPickAction extends BaseDialog
{
    final DocumentQuery source;
    public FolderPickAction(final DocumentQuery source)
    /*-------------------------------------------------------------------------
    **  Constructor básico.
    **
    **  @param source  La consulta de documentos.
    */
    {
        super(source);
        this.source = source;
    }
    @Override
    public void accept()
    {
        final FileChooser fc = new FileChooser();
        fc.selectDirectoriesOnly();
        fc.setTitle("Carpeta destino de los documentos");
        // If the chooser is cancelled, the dialog stays open and nothing is transferred.
        if (fc.choose(this.getOwnerWindow()))
        {
            this.closeDialog();
            // The record list is built only after a folder has been chosen and the dialog closed.
            new DocumentTransfer(this.source, this.source.buildRecordList(), fc.getFile());
        }
    }
}

//** END OF FILE ************************************************************************************
