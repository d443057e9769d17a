/*
 * Callbacks a card device driver raises: card_swiped when card data reaches the phone and
 * continue_transaction to proceed. The err_ methods signal card, parameter, system, stripe,
 * battery, tamper, transaction, security, LRC, command, timeout and cancellation failures.
 */
package com.veltaZo.ePNMobile.base.util;

public interface Interface_MP200 {
	 public void card_swiped();              // Card Data sent to Phone
     public void continue_transaction();

     public void err_card_error();
     public void err_card_removed();
     public void err_invalid_parameter();
     public void err_system_error();
     public void err_invalid_mag_stripe();
     public void err_low_battery();
     public void err_tamper_detected();   
     public void err_transaction_error();
     public void err_security_error();
      
     public void err_command_lrc_fail();     // LRC Check Failed
     public void err_invalid_command();
     public void err_command_timeout();
     public void err_transaction_timeout();
     public void err_transaction_cancelled();
}
