package app.ui;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.ImageItem;
import javax.microedition.lcdui.TextField;

public class JumpForm
implements Page, CommandListener {
    private static Command cancelCommand = new Command("Cancel", Command.CANCEL, 2);
    private Hashtable commandOptions = new Hashtable();
    private int sessionId;
    private int pageNumber;
    private Form form;
    private Hashtable fields = new Hashtable();
    private Hashtable choiceValues = new Hashtable();

    public static void open(int pageId) {
        ScreenManager.registerPage(pageId, new JumpForm());
    }

    private JumpForm() {
    }

    public String readString(byte[] data, int offset, int length) {
        try {
            return ScreenManager.openStream(data, offset, length).readUTF();
        }
        catch (IOException iOException) {
            return "Info";
        }
    }

    public void load(int pageId, int sessionId, int pageNumber, byte[] data, int offset, int length) {
        Log.log(this, new StringBuffer("JumpPage for ").append(pageId).append(",").append(sessionId).append(",").append(pageNumber).toString());
        this.choiceValues.clear();
        this.commandOptions.clear();
        this.fields.clear();
        this.sessionId = sessionId;
        this.pageNumber = pageNumber;
        try {
            this.form = new Form(null);
            DataInputStream input = ScreenManager.openStream(data, offset, length);
            // skip the page header
            input.readUTF();
            input.readShort();
            byte itemCount = input.readByte();
            for (int i = 0; i < itemCount; ++i) {
                byte itemType = input.readByte();
                if (itemType == 2) {
                    this.form.append(input.readUTF());
                } else if (itemType == 1) {
                    byte align = input.readByte();
                    short size = input.readShort();
                    byte[] imageData = new byte[size];
                    input.readFully(imageData, 0, size);
                    Image image = Image.createImage(imageData, 0, size);
                    this.form.append(new ImageItem(null, image, align == 3 ? ImageItem.LAYOUT_RIGHT : (align == 2 ? ImageItem.LAYOUT_CENTER : ImageItem.LAYOUT_LEFT), null));
                } else {
                    String key = input.readUTF();
                    if (itemType == 7) {
                        byte flags = input.readByte();
                        boolean hasLabel = (flags & 1) == 1;
                        boolean hasText = (flags & 2) == 2;
                        String label = hasLabel ? input.readUTF() : null;
                        String text = hasText ? input.readUTF() : null;
                        byte constraints = input.readByte();
                        byte maxSize = input.readByte();
                        TextField textField = new TextField(label, text, maxSize, constraints);
                        this.fields.put(key, textField);
                        this.form.append(textField);
                    } else if (itemType == 3) {
                        TextField textField = new TextField(null, null, 32, TextField.ANY);
                        this.fields.put(key, textField);
                        this.form.append(textField);
                    } else if (itemType == 4) {
                        ChoiceGroup choiceGroup = new ChoiceGroup(null, ChoiceGroup.MULTIPLE);
                        this.fields.put(key, choiceGroup);
                        String label = input.readUTF();
                        boolean checked = input.readBoolean();
                        choiceGroup.append(label, null);
                        choiceGroup.setSelectedIndex(0, checked);
                        this.form.append(choiceGroup);
                    } else if (itemType == 6) {
                        Command command = new Command(key, Command.OK, 1);
                        byte optionCount = input.readByte();
                        String[] options = new String[optionCount];
                        for (int j = 0; j < optionCount; ++j) {
                            options[j] = input.readUTF();
                        }
                        this.commandOptions.put(command, options);
                        this.form.addCommand(command);
                    } else {
                        ChoiceGroup choiceGroup = new ChoiceGroup(null, ChoiceGroup.EXCLUSIVE);
                        this.fields.put(key, choiceGroup);
                        byte choiceCount = input.readByte();
                        byte selected = input.readByte();
                        for (int j = 0; j < choiceCount; ++j) {
                            String label = input.readUTF();
                            String value = input.readUTF();
                            choiceGroup.append(label, null);
                            this.choiceValues.put(new StringBuffer().append(key).append(j).toString(), value);
                        }
                        choiceGroup.setSelectedIndex(selected, true);
                        this.form.append(choiceGroup);
                    }
                }
            }
            if (this.commandOptions.size() == 0) {
                Command continueCommand = new Command("Continue", Command.OK, 1);
                this.commandOptions.put(continueCommand, new String[]{""});
                this.form.addCommand(continueCommand);
            }
            this.form.setCommandListener(this);
            this.form.addCommand(cancelCommand);
            ScreenManager.pushScreen(this.form);
        }
        catch (IOException iOException) {
        }
    }

    private Hashtable collectValues() {
        Hashtable values = new Hashtable(this.fields.size());
        Enumeration keys = this.fields.keys();
        while (keys.hasMoreElements()) {
            String key = (String)keys.nextElement();
            Object field = this.fields.get(key);
            String value;
            if (field instanceof TextField) {
                TextField textField = (TextField)field;
                value = textField.getString();
            } else {
                ChoiceGroup choiceGroup = (ChoiceGroup)field;
                int selected = choiceGroup.getSelectedIndex();
                if (selected == -1) {
                    // multiple-choice group holding a single check box
                    value = choiceGroup.isSelected(0) ? "T" : "F";
                } else {
                    value = (String)this.choiceValues.get(new StringBuffer().append(key).append(selected).toString());
                }
            }
            values.put(key, value);
        }
        return values;
    }

    public void commandAction(Command command, Displayable displayable) {
        String[] options = (String[])this.commandOptions.get(command);
        byte[] payload = null;
        if (null != options) {
            Hashtable values = this.collectValues();
            String target = JumpForm.expand(options, values);
            try {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                DataOutputStream output = new DataOutputStream(bytes);
                output.writeUTF("_action");
                output.writeUTF(command.getLabel());
                Enumeration keys = values.keys();
                while (keys.hasMoreElements()) {
                    String key = (String)keys.nextElement();
                    String value = (String)values.get(key);
                    if (!(value.length() > 0)) continue;
                    output.writeUTF(key);
                    output.writeUTF(value);
                }
                payload = bytes.toByteArray();
            }
            catch (IOException iOException) {
            }
            ScreenManager.recordStore.store((short)2, this.sessionId, this.pageNumber, payload);
            ScreenManager.recordStore.flush();
            this.navigate(target);
        }
        ScreenManager.popScreen();
    }

    private void navigate(String target) {
        ScreenManager.isLocked(target);
    }

    /**
     * Joins the parts; a part starting with a NUL character is replaced by the value of the field it names.
     */
    private static final String expand(String[] parts, Hashtable values) {
        StringBuffer buffer = new StringBuffer();
        for (int i = 0; i < parts.length; ++i) {
            String part = parts[i];
            if (part.length() > 0) {
                if (part.startsWith("\u0000")) {
                    String value = (String)values.get(part.substring(1));
                    if (null != value) {
                        buffer.append(value);
                    }
                } else {
                    buffer.append(part);
                }
            }
        }
        return buffer.toString();
    }
}
