package mellevex.dicom;

/**
 * An encapsulated PDF document.
 */
public class DocumentDicomFile extends DicomFile {

  public DocumentDicomFile(DicomParser parser) {
    // Adds nothing to DicomFile; the class itself marks the object's kind.
    super(parser);
  }
}
