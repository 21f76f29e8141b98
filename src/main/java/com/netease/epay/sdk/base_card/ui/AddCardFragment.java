/*
 * First step of adding a card. On creation it takes the preset bankStyleId and tip from the "card"
 * controller. The next button strips spaces from the number, checks its length and asks the server
 * for the card's bank, sending bankStyleId and the controller's bankId. Unless a debit-only flow
 * got a credit card, the answer moves on to AddCard1Fragment on the back stack.
 * jumpToOneKeyAddCardBankList can also show the server's bank list, where a pick sets bankStyleId
 * and the tip for the next query.
 */
package com.netease.epay.sdk.base_card.ui;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.netease.epay.sdk.NetCallback;
import com.netease.epay.sdk.base.network.HttpClient;
import com.netease.epay.sdk.base.util.LogicUtil;
import com.netease.epay.sdk.base.util.ToastUtil;
import com.netease.epay.sdk.base_card.CardController;
import com.netease.epay.sdk.base_card.R;
import com.netease.epay.sdk.base_card.model.QuerySupportAddBanksInfo;
import com.netease.epay.sdk.base_card.model.SupportAddBank;
import com.netease.epay.sdk.controller.ControllerRouter;
import com.netease.epay.sdk.model.JsonBuilder;

import org.json.JSONObject;

/**
 * 添加银行卡, first step: the card number. The server tells its bank and type (query_card_bin.htm);
 * then {@link #nextStep} asks for the phone.
 */
public class AddCardFragment extends Fragment {
    private EditText etCardNo;
    private TextView tvTip;
    private ListView lvBanks;
    /** The bank that the user picked from the one-key bank list, if any. */
    protected String bankStyleId;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.epaysdk_frag_add_card, container, false);
        etCardNo = view.findViewById(R.id.et_card_no);
        tvTip = view.findViewById(R.id.tv_card_tip);
        lvBanks = view.findViewById(R.id.lv_banks);
        CardController controller = controller();
        if (controller != null) {
            // The controller's value is only the starting point; a pick in the bank list replaces
            // it later.
            bankStyleId = controller.bankStyleId;
            if (!TextUtils.isEmpty(controller.cardTip)) {
                tvTip.setText(controller.cardTip);
            }
        }
        // Spaces are removed before the check, so a number typed in groups of four is judged by
        // its length without them.
        view.findViewById(R.id.btn_next).setOnClickListener(v -> queryCardBin(etCardNo.getText().toString().replace(" ", "")));
        return view;
    }

    /**
     * Looked up anew at each use, since the router may no longer hold the controller; callers
     * check the result for null.
     */
    static CardController controller() {
        return (CardController) ControllerRouter.getController("card");
    }

    private void queryCardBin(final String cardNo) {
        // Only a lower bound on length is checked: 11 characters or fewer stop here with a toast.
        if (cardNo.length() < 12) {
            ToastUtil.show(getActivity(), "请输入正确的银行卡号");
            return;
        }
        JSONObject body = new JsonBuilder().build();
        LogicUtil.jsonPut(body, "cardNo", cardNo);
        // bankStyleId may still be null here when nothing was preset or picked.
        LogicUtil.jsonPut(body, "bankStyleId", bankStyleId);
        CardController controller = controller();
        if (controller != null) {
            LogicUtil.jsonPut(body, "bankId", controller.bankId);
        }
        HttpClient.startRequest("query_card_bin.htm", body, false, getActivity(), new NetCallback<SupportAddBank>() {
            @Override
            public void success(FragmentActivity activity, SupportAddBank bank) {
                CardController c = controller();
                // A debit-only flow rejects cards that the server types as CREDIT, showing the
                // controller's toast or a default text, and stays on this step.
                if (c != null && c.isOnlyDebit && "CREDIT".equals(bank.cardType)) {
                    ToastUtil.show(activity, TextUtils.isEmpty(c.toast) ? "仅支持储蓄卡" : c.toast);
                    return;
                }
                nextStep(cardNo, bank);
            }
        });
    }

    /** The card's bank is known: the phone and SMS code come next. */
    protected void nextStep(String cardNo, SupportAddBank bank) {
        // Replacing in the same container and adding to the back stack lets AddCardActivity.back
        // pop to this step. commitAllowingStateLoss keeps a late answer from throwing after the
        // state is saved.
        getParentFragmentManager().beginTransaction()
                .replace(getId(), AddCard1Fragment.newInstance(cardNo, bank))
                .addToBackStack(null)
                .commitAllowingStateLoss();
    }

    /** Shows the banks that cards can be added of at once; a pick asks for a card of that bank. */
    public void jumpToOneKeyAddCardBankList() {
        HttpClient.startRequest("query_gate_sign_bank_list.htm", new JsonBuilder().addBizType().setBizType("quickPaySign").build(),
                false, getActivity(), new NetCallback<QuerySupportAddBanksInfo>() {
                    @Override
                    public void success(FragmentActivity activity, QuerySupportAddBanksInfo info) {
                        // Nothing is shown for a missing answer, an empty bank list, or a list
                        // view not yet created.
                        if (info == null || !info.hasSupportBanks() || lvBanks == null) {
                            return;
                        }
                        CardBankListAdapter adapter = new CardBankListAdapter(activity);
                        // Rows get no delete button here, and the delete callback does nothing.
                        adapter.setData(info.supportBanks, false);
                        adapter.setOnItemClickListener(new CardBankListAdapter.OnItemClickListener() {
                            @Override
                            public void onItemClick(SupportAddBank item) {
                                oneKeyBankPicked(item);
                            }

                            @Override
                            public void onItemDelete(SupportAddBank item) {
                            }
                        });
                        lvBanks.setAdapter(adapter);
                        lvBanks.setVisibility(View.VISIBLE);
                    }
                });
    }

    /** A bank of the one-key list is picked: a card of that bank is asked for. */
    protected void oneKeyBankPicked(SupportAddBank item) {
        // The picked bank's style overrides the controller's for the next query_card_bin.htm.
        bankStyleId = item.bankStyleId;
        tvTip.setText("请输入" + item.bankName + "的卡号");
        lvBanks.setVisibility(View.GONE);
    }
}
