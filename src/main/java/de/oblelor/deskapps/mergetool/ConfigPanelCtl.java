package de.oblelor.deskapps.mergetool;

import java.awt.BorderLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JPanel;

public class ConfigPanelCtl
  implements ActionListener, MergeToolConfigProvider
{

   private JPanel panel;
   private JButton fwdButton;

   private JButton applyConfigButton;

   private MergeToolActions actionSet;

   private ConfigInnerPanelCtl innerPanel;

   private MergeToolConfig previousConfig;

   public ConfigPanelCtl(MergeToolConfig config, MergeToolActions actionSet)
   {
      this.actionSet = actionSet;
      this.innerPanel = new ConfigInnerPanelCtl(config);

      panel = new JPanel(new BorderLayout());
      panel.setName("Configuration");
      panel.add(innerPanel.getPanel(), BorderLayout.CENTER);


      // Built from the shared switchFwd action, so its enabled state follows that action.
      fwdButton = new JButton(actionSet.switchFwd.getAction());
      fwdButton.setText("Show Tasks >");

      JPanel buttonPanel = new JPanel(new GridLayout());
      applyConfigButton = new JButton("Apply Configuration");
      applyConfigButton.addActionListener(this);

      panel.add(buttonPanel, BorderLayout.SOUTH);
      buttonPanel.add(applyConfigButton);
      buttonPanel.add(fwdButton);
   }



   public JPanel getPanel()
   {
      return panel;
   }

   /**
    * Tells this panel to switch in a new config panel
    */
   public void setNewConfig(MergeToolConfig newConfig)
   {
      // Here the old config object itself is kept, not a copy, since the new panel works on a
      // separate config.
      previousConfig = innerPanel.getConfig();

      panel.remove(innerPanel.getPanel());
      innerPanel = new ConfigInnerPanelCtl(newConfig);
      panel.add(innerPanel.getPanel(), BorderLayout.CENTER);

      // recalculate and redraw
      panel.revalidate();
      panel.repaint();
   }


   @Override
   public MergeToolConfig getConfig()
   {
      return innerPanel.getConfig();
   }

   /**
    * Gets the previous configuration, i. e. the one in effect before the
    * last apply or config switch.
    */
   public MergeToolConfig getPreviousConfig()
   {
      return previousConfig;
   }

   /**
    * Updates the config object with whatever data states is present
    * in the various field and initiates conclusion for this panel.
    * @param e the event passed on to the apply action
    */
   void applyConfig(ActionEvent e)
   {
      // updateConfig changes the inner config in place, so a clone is needed. Without it
      // previousConfig would be the very object being overwritten.
      previousConfig = (MergeToolConfig)innerPanel.getConfig().clone();

      innerPanel.updateConfig();
      actionSet.applyConfig.actionPerformed(e);
   }


   @Override
   public void actionPerformed(ActionEvent e)
   {
      if (e.getSource() == applyConfigButton)
      {
         applyConfig(e);
      }
   }




}
