/*
 * Runs a small Swing console for an FTP connection: the constructor takes default connection
 * settings from the command-line arguments, init builds a window with an output area and a command
 * field, and a dialog then collects the settings and creates the FtpClient. Each line entered in
 * the command field is echoed and handed to do_command, which parses it, calls the matching
 * FtpClient method and appends any text result. The shared ftp_client field links the two parts:
 * commands do nothing until a connection attempt has succeeded. Server responses reach the same
 * output area through the FtpMsgHandler passed to the client.
 */
package com.hp.ftpclient;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.util.StringTokenizer;

import javax.swing.Box;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPasswordField;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.JTextField;

public class SimpleFtpClient extends JFrame
{
  // default FTP options
  String ftp_server = "";
  /**
   * These settings are read when do_open_ftp fills the dialog and are overwritten on every submit,
   * including one whose connection then fails.
   */
  String username = "";
  String password = "";
  boolean passive = false;
  boolean binary = true;

  /**
   * Stays null until an FtpClient constructor call returns normally; do_command returns at once
   * while it is null.
   */
  FtpClient ftp_client = null;

  /**
   * Builds a dialog whose listener tries to connect; on success the dialog is disposed, on an
   * IOException or FtpException an error box appears and the dialog stays open so the user can
   * correct the values and press ENTER again.
   */
  private void do_open_ftp(FtpMsgHandler msghndlr) {
    JDialog dialog = new JDialog();
    JTextField svr = new JTextField();
    JTextField un = new JTextField();
    JPasswordField pw = new JPasswordField();
    JCheckBox cb_passive = new JCheckBox("Passive");
    JCheckBox cb_binary = new JCheckBox("Binary");
    ActionListener o = new ActionListener()
    {
      public void actionPerformed(ActionEvent event) {
        // Cleared first so that a failed attempt leaves no earlier client in use.
        ftp_client = null;
        ftp_server = svr.getText();
        username = un.getText();
        password = pw.getText();
        passive = cb_passive.isSelected();
        binary = cb_binary.isSelected();
        try {
          ftp_client = new FtpClient(ftp_server, username, password, msghndlr, passive, binary);
          // Reached only when the constructor did not throw.
          dialog.dispose();
        } catch (IOException e) {
          JOptionPane.showMessageDialog(null, e, "Oops", JOptionPane.ERROR_MESSAGE);
        } catch (FtpException e) {
          JOptionPane.showMessageDialog(null, e, "Oops", JOptionPane.ERROR_MESSAGE);
        }
      }
    };

    dialog.setSize(500, 150);

    // handle ENTER in textfields
    svr.addActionListener(o);
    un.addActionListener(o);
    pw.addActionListener(o);

    // On the first call these hold the command-line values, or empty strings and the
    // passive/binary defaults.
    svr.setText(ftp_server);
    un.setText(username);
    pw.setText(password);
    cb_passive.setSelected(passive);
    cb_binary.setSelected(binary);
    
    Container paneV = Box.createVerticalBox();

    // space at TOP
    paneV.add(Box.createVerticalGlue());
    paneV.add(Box.createVerticalStrut(10));

    // 1st row
    Container paneH;
    paneH = Box.createHorizontalBox();
    paneH.add(Box.createHorizontalStrut(10));
    paneH.add(new JLabel("FTP server:"));
    paneH.add(Box.createHorizontalStrut(10));
    paneH.add(svr);
    paneH.add(Box.createHorizontalStrut(10));
    paneV.add(paneH);
    
    // 2nd row
    paneV.add(Box.createVerticalStrut(10));
    paneH = Box.createHorizontalBox();
    paneH.add(Box.createHorizontalStrut(10));
    paneH.add(new JLabel("User name:"));
    paneH.add(Box.createHorizontalStrut(10));
    paneH.add(un);
    paneH.add(Box.createHorizontalStrut(10));
    paneV.add(paneH);

    // 3rd row
    paneV.add(Box.createVerticalStrut(10));
    paneH = Box.createHorizontalBox();
    paneH.add(Box.createHorizontalStrut(10));
    paneH.add(new JLabel("Password:"));
    paneH.add(Box.createHorizontalStrut(10));
    paneH.add(pw);
    paneH.add(Box.createHorizontalStrut(10));
    paneV.add(paneH);
      
    // 4th row
    paneV.add(Box.createVerticalStrut(10));
    paneH = Box.createHorizontalBox();
    paneH.add(Box.createHorizontalStrut(10));
    paneH.add(cb_passive);
    paneH.add(Box.createHorizontalStrut(10));
    paneV.add(paneH);
    
    // 5th row
    paneV.add(Box.createVerticalStrut(10));
    paneH = Box.createHorizontalBox();
    paneH.add(Box.createHorizontalStrut(10));
    paneH.add(cb_binary);
    paneH.add(Box.createHorizontalStrut(10));
    paneV.add(paneH);

    // space at BOTTOM
    paneV.add(Box.createVerticalStrut(10));
    paneV.add(Box.createVerticalGlue());

    dialog.getContentPane().add(paneV);
    // A JDialog created with no owner or modality flag is modeless, so this returns at once and
    // init finishes while the dialog is still open.
    dialog.show();
  }

  // silly thing to handle simple FTP commands
  private void do_command(String cmd, JTextArea output) {
    try {
      String result = "";
      String[] parms = null;
      
      // Without a connection nothing is appended; the listener has already echoed the command.
      if (ftp_client == null) {
        return;
      }

      if (cmd == null || cmd.length() == 0) {
        return;
      }

      StringTokenizer st = new StringTokenizer(cmd);
      // Catches input made only of spaces or tabs, which passes the length check.
      if (st.countTokens() == 0) {
        return;
      }
      String action = st.nextToken();
      // Counted after the action token was taken, so cnt is the number of arguments only.
      int cnt = st.countTokens();
      parms = new String[cnt];
      for (int i = 0; i < parms.length; i++) {
        parms[i] = st.nextToken();
      }      

      if ("dir".equals(action)) {
        if (cnt == 0) {
          result = ftp_client.dir();
        }
        if (cnt == 1) {
          result = ftp_client.dir(parms[0]);
        }
      }

      if ("ls".equals(action)) {
        String[] files = null;

        if (cnt == 0) {
          files = ftp_client.ls();
        }
        if (cnt == 1) {
          files = ftp_client.ls(parms[0]);
        }

        StringBuffer sb = new StringBuffer();
        // files stays null when ls got two or more arguments, and the null check then gives an
        // empty result.
        for (int i = 0; files != null && i < files.length; i++) {
          sb.append(files[i]);
          sb.append("\n");
        }
        result = sb.toString();
      }

      if ("cd".equals(action) && cnt == 1) {
        ftp_client.chdir(parms[0]);
      }

      if ("mkdir".equals(action) && cnt == 1) {
        ftp_client.mkdir(parms[0]);
      }

      if ("rmdir".equals(action) && cnt == 1) {
        ftp_client.rmdir(parms[0]);
      }

      if ("rm".equals(action) && cnt == 1) {
        ftp_client.unlink(parms[0]);
      }

      if ("pwd".equals(action) && cnt == 0) {
        ftp_client.pwd();
      }

      if ("get".equals(action)) {
        if (cnt == 1) {
          ftp_client.get(parms[0], parms[0]);
        }
        if (cnt == 2) {
          ftp_client.get(parms[0], parms[1]);
        }
      }

      if ("view".equals(action)) {
        if (cnt == 1) {
          // The remote file's contents are returned as text decoded with the US-ASCII charset
          // name.
          result = ftp_client.view(parms[0], "US-ASCII");
        }
      }

      if ("put".equals(action)) {
        if (cnt == 1) {
          ftp_client.put(parms[0], parms[0]);
        }
        if (cnt == 2) {
          ftp_client.put(parms[0], parms[1]);
        }
      }

      if ("close".equals(action) && cnt == 0) {
        ftp_client.close();
      }

      // Appends a newline even when result is empty, as for cd or mkdir.
      output.append(result + "\n");
    } catch (IOException e) {
      // Errors are shown in the output area and their stack traces go to standard error;
      // ftp_client is left as it was.
      output.append("" + e + "\n");
      e.printStackTrace();
    } catch (FtpException e) {
      output.append("" + e + "\n");
      e.printStackTrace();
    }
  }

  /**
   * Builds the main window; the output area is written both by msghndlr for server replies and by
   * the command listener, so both appear in the order they are appended.
   */
  private void init() {
    JTextArea output = new JTextArea(24, 80);
    JTextField input = new JTextField();

    FtpMsgHandler msghndlr = new FtpMsgHandler()
    {
      public void response_msg(String msg) {
        output.append(msg + "\n");
      }
    };

    ActionListener al = new ActionListener()
    {
      public void actionPerformed(ActionEvent event) {
        String cmd = input.getText(); 
        // The field is cleared and the command echoed before it runs, so its result appears below
        // it.
        input.setText("");
        output.append(cmd + "\n");
        do_command(cmd, output);
      }
    };

    setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
    setBounds(100, 100, 500, 220);

    // handle ENTER in textfield
    input.addActionListener(al);

    Container paneV = Box.createVerticalBox();

    // space at TOP
    paneV.add(Box.createVerticalGlue());
    paneV.add(Box.createVerticalStrut(10));

    // 1st row
    Container paneH;
    paneH = Box.createHorizontalBox();
    paneH.add(Box.createHorizontalStrut(10));
    paneH.add(new JScrollPane(output));
    paneH.add(Box.createHorizontalStrut(10));
    paneV.add(paneH);
    
    // 2nd row
    paneV.add(Box.createVerticalStrut(10));
    paneH = Box.createHorizontalBox();
    paneH.add(Box.createHorizontalStrut(10));
    paneH.add(input);
    paneH.add(Box.createHorizontalStrut(10));
    paneV.add(paneH);
    
    // space at BOTTOM
    paneV.add(Box.createVerticalStrut(10));
    paneV.add(Box.createVerticalGlue());

    getContentPane().add(paneV, BorderLayout.CENTER);
    setVisible(true);
    // The connection dialog opens only after the main window is visible.
    do_open_ftp(msghndlr);
  }

  /**
   * Arguments are positional: server, then user name, then password; zero or more than three
   * arguments leave all defaults, and two arguments leave the password empty.
   */
  private SimpleFtpClient(String[] args) {
    switch (args.length) {
      case 3:
        ftp_server = args[0];
        username = args[1];
        password = args[2];
        break;
      case 2:
        ftp_server = args[0];
        username = args[1];
        break;
      case 1:
        ftp_server = args[0];
        break;
    }
    init();
  }

  public static void main(String[] args) {
    new SimpleFtpClient(args);
  }
}
