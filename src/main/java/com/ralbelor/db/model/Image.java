/*
 * Stores metadata for images attached to a questionnaire question in its own Images table, with
 * the same columns as FileModel except filename. Rows are looked up by question and validity, by
 * questionnaire, or all at once.
 */
package com.ralbelor.db.model;

import com.activeandroid.Model;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import java.util.List;

@Table(name = "Images")
public class Image extends Model {
    @Column(name = "questionnaire_id")
    public int questionnaireId;

    @Column(name = "question_id")
    public int questionId;

    /**
     * New images start invalid, so getByQuestion with fileValid true skips them until this flag is
     * set and saved.
     */
    @Column(name = "file_valid")
    public boolean fileValid = false;

    @Column(name = "description")
    public String description = "";

    @Column(name = "body_location")
    public String bodyLocation = "";

    @Column(name = "body_location_x")
    public float bodyLocationX = -1;

    @Column(name = "body_location_y")
    public float bodyLocationY = -1;

    @Column(name = "tags")
    public String tags = "";

    @Column(name = "is_shrink")
    public boolean isShrink = true;

    @Column(name = "extension")
    public String extension;

    public Image() {

    }

    /**
     * Keeps the field defaults: empty description and body location, coordinates of -1, and
     * isShrink true.
     */
    public Image(int questionId, int questionnaireId, String tags) {
        this.questionId = questionId;
        this.questionnaireId = questionnaireId;
        this.tags = tags;
    }

    /**
     * Sets every column except extension, which stays null.
     */
    public Image(int questionId, int questionnaireId, boolean fileValid, String description,
                 String bodyLocation, float bodyLocationX, float bodyLocationY, String tags, boolean isShrink) {
        this.questionId = questionId;
        this.questionnaireId = questionnaireId;
        this.fileValid = fileValid;
        this.description = description;
        this.bodyLocation = bodyLocation;
        this.bodyLocationX = bodyLocationX;
        this.bodyLocationY = bodyLocationY;
        this.tags = tags;
        this.isShrink = isShrink;
    }

    public static void deleteAll() {
        new Delete().from(Image.class).execute();
    }

    /**
     * All three conditions must match, so an image saved under the same question id for another
     * questionnaire is not returned.
     */
    public static List<Image> getByQuestion(int questionId, int questionnaireId, boolean fileValid) {
        return new Select().from(Image.class).where
                ("question_id = ? AND questionnaire_id = ? AND file_valid = ?", questionId, questionnaireId, fileValid).execute();
    }

    public static List<Image> getByQuestionnaire(int questionnaireId) {
        return new Select().from(Image.class).where("questionnaire_id = ?", questionnaireId).execute();
    }

    public static List<Image> getAll() {
        return new Select().from(Image.class).execute();
    }
}
