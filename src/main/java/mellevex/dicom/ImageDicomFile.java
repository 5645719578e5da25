package mellevex.dicom;

/**
 * An image, or any other object.
 */
public class ImageDicomFile extends DicomFile {

  public ImageDicomFile(DicomParser parser) {
    // Adds nothing to DicomFile; the class itself marks the object's kind.
    super(parser);
  }
}
