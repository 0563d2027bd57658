package cn.belrifen.android.model;

/**
 * FileMetas实体类
 * 
 * 
 */
public class FileMetas {

    /**
     * 主键id
     */
    private String fileMetasId = null;
    
    /**
     * 外键id
     */
    private String fileMetasFileId = null;
    
    /**
     * 属性key
     */
    private String fileMetasKey = null;
    
    /**
     * 属性值
     */
    private String fileMetasValue = null;
    /**
     * One key/value property belonging to a file, linked through fileMetasFileId, with all ids
     * held as strings. This constructor leaves every field null.
     */
    public FileMetas (){
        
    }
    /**
     * The argument order is id, file id, key, value. All four are strings, so swapped arguments
     * still compile.
     */
    public FileMetas(String fileMetasId, String fileMetasFileId, String fileMetasKey, String fileMetasValue){
        this.fileMetasId = fileMetasId;
        this.fileMetasFileId = fileMetasFileId;
        this.fileMetasKey = fileMetasKey;
        this.fileMetasValue = fileMetasValue;
    }
	/**
	 * @return the fileMetasId
	 */
	public String getFileMetasId() {
		return fileMetasId;
	}
	/**
	 * @param fileMetasId the fileMetasId to set
	 */
	public void setFileMetasId(String fileMetasId) {
		this.fileMetasId = fileMetasId;
	}
	/**
	 * @return the fileMetasFileId
	 */
	public String getFileMetasFileId() {
		return fileMetasFileId;
	}
	/**
	 * @param fileMetasFileId the fileMetasFileId to set
	 */
	public void setFileMetasFileId(String fileMetasFileId) {
		this.fileMetasFileId = fileMetasFileId;
	}
	/**
	 * @return the fileMetasKey
	 */
	public String getFileMetasKey() {
		return fileMetasKey;
	}
	/**
	 * @param fileMetasKey the fileMetasKey to set
	 */
	public void setFileMetasKey(String fileMetasKey) {
		this.fileMetasKey = fileMetasKey;
	}
	/**
	 * @return the fileMetasValue
	 */
	public String getFileMetasValue() {
		return fileMetasValue;
	}
	/**
	 * @param fileMetasValue the fileMetasValue to set
	 */
	public void setFileMetasValue(String fileMetasValue) {
		this.fileMetasValue = fileMetasValue;
	}
    
    
}
