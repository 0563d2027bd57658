/*
 * Builds upload entries for camera media, chosen local files and edited WPS documents, appends
 * them to a caller-owned list and hands that whole list to the UploadingConsumer singleton. All
 * three add methods share one path: derive the remote path, skip it if isExist finds it already
 * queued, otherwise create an UploadingFile in RUN state with the local file's modified time,
 * record the local/remote pair in UploadFileBlockTable and append it. The add methods are
 * synchronized on the single instance, so concurrent adds to the same list run one at a time.
 */
package cn.belrifen.android.engine;

import cn.belrifen.android.api.client.ProgressListener;
import cn.belrifen.android.datasets.UploadFileBlockTable;
import cn.belrifen.android.model.Detail;
import cn.belrifen.android.model.LocalFile;
import cn.belrifen.android.model.MediaCamera;
import cn.belrifen.android.model.MiniFile;
import cn.belrifen.android.model.UploadingFile;

import java.io.File;
import java.util.List;
import java.util.Map;

/**
 * 上传队列
 * 
 * 
 */
public class UploadingProducer {
	/**
	 * Lazily created single instance returned by getInstance.
	 */
	private static UploadingProducer producer;

	private UploadingProducer() {
	}

	/**
	 * Double-checked creation: the class lock is taken only while no instance exists, and the
	 * second null check stops two threads that both passed the first check from making two
	 * instances.
	 */
	public static UploadingProducer getInstance() {
		if (producer == null) {
			synchronized (UploadingProducer.class) {
				if (producer == null) {
					producer = new UploadingProducer();
				}
			}
		}
		return producer;
	}

	/**
	 * 添加到上传列表
	 * 
	 * @param path
	 * @param displayName
	 * @param upfiles
	 * @param mediaCameras
	 */
	public synchronized void addMedia2UploadQueue(final String path, final String displayName,
			final List<UploadingFile> upfiles, final Map<Integer, MediaCamera> mediaCameras) {
		// The map keys are used only for lookup; each MediaCamera value supplies the local file
		// path and the id passed to the entry.
		for (Integer index : mediaCameras.keySet()) {
			MediaCamera mediaCamera = mediaCameras.get(index);
			LocalFile localFile = new LocalFile(new File(mediaCamera.getData()));
			// Joins the folder and file name, then collapses doubled slashes: path "/" with
			// "a.jpg" gives "//a.jpg", which becomes "/a.jpg".
			String remotePath = (path + "/" + localFile.getFile().getName()).replace("//", "/");
			// 如果当前文件已经在队列中，则不需要再次添加，相同的文件不能同时上传
			if (isExist(remotePath, upfiles)) {
				continue;
			}
			// 如果当前文件没有上传过，则重新存入上传文件列表
			final UploadingFile upfile = new UploadingFile(remotePath, mediaCamera.getId(), displayName, localFile);
			// New entries start in RUN, the same status isExist gives an entry that was already
			// queued.
			upfile.getListener().setStatus(ProgressListener.ProgressType.RUN);
			upfile.setLastModified(localFile.getFile().lastModified());
			// Stores the local path to remote path pairing in the block table before the entry
			// joins the list.
			UploadFileBlockTable.insert(mediaCamera.getData(), remotePath);
			upfiles.add(upfile);
		}
		// Called even when every item was skipped, so entries re-armed by isExist are also passed
		// to the consumer.
		UploadingConsumer.getInstance().startUpload(upfiles);
	}

	/**
	 * 添加到上传列表
	 * 
	 * @param path
	 * @param upfiles
	 * @param uploadDetails
	 */
	public synchronized void addFile2UploadQueue(final String path, final List<UploadingFile> upfiles,
			final List<Detail> uploadDetails) {
		for (final Detail detail : uploadDetails) {
			final LocalFile localFile = new LocalFile(new File(detail.getObjectPath()));
			String remotePath = (path + "/" + localFile.getFile().getName()).replace("//", "/");
			// 如果当前文件已经在队列中，则不需要再次添加，相同的文件不能同时上传
			if (isExist(remotePath, upfiles)) {
				continue;
			}
			// 如果当前文件没有上传过，则重新存入上传文件列表
			final UploadingFile upfile = new UploadingFile(remotePath, localFile);
			upfile.getListener().setStatus(ProgressListener.ProgressType.RUN);
			upfile.setLastModified(localFile.getFile().lastModified());
			UploadFileBlockTable.insert(detail.getObjectPath(), remotePath);
			upfiles.add(upfile);
		}
		UploadingConsumer.getInstance().startUpload(upfiles);
	}
	
	/**
	 * 添加WPS文件到上传列表
	 * 
	 * @param upfiles
	 * @param wpsMiniFile
	 */
	public synchronized void addWPS2UploadQueue(final List<UploadingFile> upfiles,
			final MiniFile wpsMiniFile) {
		final LocalFile localFile = new LocalFile(new File(wpsMiniFile.getLocalPath()));
		// Unlike the other add methods, the remote path is taken from the MiniFile as is, with no
		// folder join or slash cleanup.
		String remotePath = wpsMiniFile.getFilePath();
		// 如果当前文件已经在队列中，则不需要再次添加，相同的文件不能同时上传
		if (!isExist(remotePath, upfiles)) {
			// 如果当前文件没有上传过，则重新存入上传文件列表
			final UploadingFile upfile = new UploadingFile(wpsMiniFile.getFilePath(), new LocalFile(new File(wpsMiniFile.getLocalPath())));
			// Only this method calls setUpdate(true) on the new entry.
			upfile.setUpdate(true);
			upfile.getListener().setStatus(ProgressListener.ProgressType.RUN);
			upfile.setLastModified(localFile.getFile().lastModified());
			UploadFileBlockTable.insert(wpsMiniFile.getLocalPath(), remotePath);
			upfiles.add(upfile);
		}
		UploadingConsumer.getInstance().startUpload(upfiles);
	}

	/**
	 * 当前文件是否在上传列表中
	 * 
	 * @param remotePath
	 * @param upfiles
	 * 
	 * @return
	 */
	private boolean isExist(String remotePath, List<UploadingFile> upfiles) {
		// Besides answering whether remotePath is queued, this re-arms a matching entry that is
		// not in RUN by setting RUN and clearing its doing flag, so re-adding a stopped file
		// restarts it instead of duplicating it.
		boolean flag = false;
		for (UploadingFile upfile : upfiles) {
			if (remotePath.equals(upfile.getRemotePath())) {
				if (upfile.getListener().getStatus() != ProgressListener.ProgressType.RUN) {
					upfile.getListener().setStatus(ProgressListener.ProgressType.RUN);
					upfile.setDoing(false);
				}
				flag = true;
				break;
			}
		}
		return flag;
	}
}
