/*
 * Stores metadata for files attached to a questionnaire question: description, body location with
 * x and y coordinates, tags, filename and extension. Rows are queried per question or
 * questionnaire, and isImageFile, isAudioFile and isPDFFile classify a row by its extension.
 */
package com.ralbelor.db.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.ralbelor.util.IOUtil;

import java.util.Arrays;
import java.util.List;

@Table(name = "Files")
public class FileModel extends Model {
    @Column(name = "questionnaire_id")
    public int questionnaireId;

    @Column(name = "question_id")
    public int questionId;

    @Column(name = "file_valid")
    public boolean fileValid = false;

    @Column(name = "description")
    public String description = "";

    @Column(name = "body_location")
    public String bodyLocation = "";

    /**
     * Both coordinates start at -1 until a location is set.
     */
    @Column(name = "body_location_x")
    public float bodyLocationX = -1;

    @Column(name = "body_location_y")
    public float bodyLocationY = -1;

    @Column(name = "tags")
    public String tags = "";

    @Column(name = "is_shrink")
    public boolean isShrink = true;

    @Column(name = "filename")
    public String filename;

    @Column(name = "extension")
    public String extension;

    public FileModel() {

    }

    /**
     * Leaves extension null, so it must be set before the is*File checks, which call toLowerCase
     * on it.
     */
    public FileModel(int questionId, int questionnaireId, String filename, String tags) {
        this.filename = filename;
        this.questionId = questionId;
        this.questionnaireId = questionnaireId;
        this.tags = tags;
    }

    public static void deleteAll() {
        new Delete().from(FileModel.class).execute();
    }

    /**
     * Also filters on file_valid, so passing false returns only rows not yet marked valid.
     */
    public static List<FileModel> getByQuestion(int questionId, int questionnaireId, boolean fileValid) {
        return new Select().from(FileModel.class).where
                ("question_id = ? AND questionnaire_id = ? AND file_valid = ?",
                        questionId, questionnaireId, fileValid).execute();
    }

    public static List<FileModel> getByQuestionnaire(int questionnaireId) {
        return new Select().from(FileModel.class).where("questionnaire_id = ?", questionnaireId).execute();
    }

    public static List<FileModel> getAll() {
        return new Select().from(FileModel.class).execute();
    }

    /**
     * Matching ignores case, so "JPG" is compared as "jpg" against the IOUtil list.
     */
    public boolean isImageFile() {
        return Arrays.asList(IOUtil.IMAGE_EXTENSIONS).contains(extension.toLowerCase());
    }

    public boolean isAudioFile() {
        return Arrays.asList(IOUtil.AUDIO_EXTENSIONS).contains(extension.toLowerCase());
    }

    public boolean isPDFFile() {
        return "pdf".equals(extension.toLowerCase());
    }
}
